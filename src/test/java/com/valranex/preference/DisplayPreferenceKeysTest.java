package com.valranex.preference;

import static org.junit.Assert.*;

import org.junit.Test;

public class DisplayPreferenceKeysTest {
	@Test
	public void displayKeysOnly() {
		assertTrue(DisplayPreferenceKeys.isDisplaySettingKey("settings_display_download_box_art"));
		assertTrue(DisplayPreferenceKeys.isDisplaySettingKey("settings_display_show_box_art"));
		assertTrue(DisplayPreferenceKeys.isDisplaySettingKey("key_settings_display_view_type"));
		assertFalse(DisplayPreferenceKeys.isDisplaySettingKey("pref_vpad_alpha_key"));
		assertFalse(DisplayPreferenceKeys.isDisplaySettingKey("settings_display_reset_key"));
	}
}
