/*
 * Returns true only for the three display-setting keys; a null key throws NullPointerException.
 */
package com.valranex.preference;

public class DisplayPreferenceKeys {
    public static boolean isDisplaySettingKey(String key) {

        return key.equals("settings_display_download_box_art")||
                key.equals("settings_display_show_box_art")||
                key.equals("key_settings_display_view_type");

    }
}
