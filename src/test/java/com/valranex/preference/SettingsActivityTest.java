/*
 * Drives the settings activity through Robolectric. setUp seeds two display keys, a save folder
 * path and a pad alpha. Each reset test clicks a reset preference in one of the two fragments,
 * then checks which keys went back to their defaults and which kept the seeded values. The folder
 * test reads save paths through GameSaveManager before and after the path setting is cleared.
 */
package com.valranex.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.valranex.GameSaveManager;
import com.valranex.layout.ScreenLayouts;
import com.valranex.utility.PlatformConfig;
import com.vmgba.lite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The settings screen: both groups, each setting's effect and the two resets. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private SettingsActivity activity;
	private SharedPreferences prefs;
	private File saveDir;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so both preference
		// fragments are attached before a test looks them up by container id.
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		saveDir = new File(activity.getCacheDir(), "saves");
		// Created under the activity's cache directory, so the seeded save path names a real
		// folder.
		saveDir.mkdirs();
		// commit writes synchronously, so the seeded values are in place before any test begins.
		prefs.edit().putString("key_settings_display_view_type", "card")
				.putBoolean("settings_display_show_box_art", true)
				.putString("settings_other_save_data_path_key", saveDir.getPath())
				.putInt("pref_vpad_alpha_key", 40).commit();
	}

	/**
	 * Simulates a tap by handing the fragment's own screen and the preference under key to
	 * onPreferenceTreeClick, and returns whether the fragment handled it. A wrong container id
	 * gives a null fragment and a NullPointerException.
	 */
	private boolean click(int container, String key) {
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(container);
		return fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference(key));
	}

	@Test
	public void saveDataFolderSettingMovesTheSaveData() {
		String path = new GameSaveManager(activity).getSavePath("game.gba", GameSaveManager.SaveType.KEY_SAVE_DATA, 0);
		// With the folder set, the save for game.gba in slot 0 goes to its save subfolder, with
		// .gba swapped for .sav.
		assertEquals(saveDir.getPath() + "/save/game.sav", path);

		// An empty path makes the manager fall back to PlatformConfig's ROM directory. A fresh
		// manager is built so that it reads the changed setting.
		prefs.edit().putString("settings_other_save_data_path_key", "").commit();
		path = new GameSaveManager(activity).getSavePath("game.gba", GameSaveManager.SaveType.KEY_SAVE_DATA, 0);
		assertEquals(PlatformConfig.getRomDirectory() + "save/game.sav", path);
	}

	@Test
	public void displayResetPutsBackOnlyTheDisplayKeys() {
		assertTrue(click(R.id.settingsDisplay, "settings_display_reset_key"));
		// The display reset sets the view type to simple_list and box art to false. The save path
		// and pad alpha keep the values seeded in setUp.
		assertEquals("simple_list", prefs.getString("key_settings_display_view_type", null));
		assertFalse(prefs.getBoolean("settings_display_show_box_art", true));
		assertEquals(saveDir.getPath(), prefs.getString("settings_other_save_data_path_key", null));
		assertEquals(40, prefs.getInt("pref_vpad_alpha_key", 0));
		assertEquals(activity.getString(R.string.settings_other_reset_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unitResetPutsBackTheOtherKeysAndDropsTheScreenLayouts() {
		GameSaveManager store = new GameSaveManager(activity);
		// Stores a layout for the first screen type and orientation, then reads it back through a
		// new manager to show it was saved before the reset.
		store.setDisplayConfig(ScreenLayouts.ScreenType.values()[0], ScreenLayouts.Orientation.values()[0], false, 1, 2, 3, 4, 0, 1f);
		assertNotNull(new GameSaveManager(activity).getDisplayConfig(ScreenLayouts.ScreenType.values()[0], ScreenLayouts.Orientation.values()[0]));

		assertTrue(click(R.id.settingsUnit, "settings_other_reset_key"));
		// The unit reset empties the save path and sets alpha to 100. It leaves the display keys
		// as seeded and removes the stored layout, and both resets show the same toast text.
		assertEquals("", prefs.getString("settings_other_save_data_path_key", null));
		assertEquals(100, prefs.getInt("pref_vpad_alpha_key", 0));
		assertEquals("card", prefs.getString("key_settings_display_view_type", null));
		assertTrue(prefs.getBoolean("settings_display_show_box_art", false));
		assertNull(new GameSaveManager(activity).getDisplayConfig(ScreenLayouts.ScreenType.values()[0], ScreenLayouts.Orientation.values()[0]));
		assertEquals(activity.getString(R.string.settings_other_reset_msg), ShadowToast.getTextOfLatestToast());
	}
}
