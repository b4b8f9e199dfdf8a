/*
 * Shows the display settings screen from R.xml.preference_display and handles its reset entry. A
 * click on settings_display_reset_key deletes only the stored keys that DisplayPreferenceKeys
 * counts as display settings, reloads defaults from the same XML and shows a toast. Other clicks
 * are passed to the base class.
 */
package com.valranex.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.vmgba.lite.R;

import java.util.Map;

public class DisplayPreferenceFragment extends PreferenceFragment {

    /**
     * Kept from onCreate so the reset reloads defaults from the same XML that built the screen.
     */
    private int preferenceXmlRes;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.preferenceXmlRes = R.xml.preference_display;
        addPreferencesFromResource(this.preferenceXmlRes);

    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        final String key = preference.getKey();

        boolean result = false;

        if(key != null && key.equals("settings_display_reset_key")) {

            // 表示設定の項目のみリセットする

            SharedPreferences defaultSharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext());

            SharedPreferences.Editor editor = defaultSharedPreferences.edit();

            // Removals are held in the editor until apply, so the loop never changes the map it
            // walks; an empty store skips both the loop and apply.
            Map<String, ?> preferences = defaultSharedPreferences.getAll();

            if(preferences.size() > 0) {

                for(String storedKey : preferences.keySet()) {

                    if(DisplayPreferenceKeys.isDisplaySettingKey(storedKey)) {
                        editor.remove(storedKey);
                    }

                }

                editor.apply();

            }

            // With readAgain true, setDefaultValues fills only keys that lack a value, so the
            // display keys just removed get their XML defaults and other settings keep theirs. It
            // runs even when nothing was stored.
            PreferenceManager.setDefaultValues(preference.getContext(), this.preferenceXmlRes, true);

            Toast.makeText(preference.getContext(), R.string.settings_other_reset_msg, Toast.LENGTH_LONG).show();

            result = true;

        }
        else {

            result = super.onPreferenceTreeClick(preferenceScreen, preference);

        }

        return result;

    }
}
