/*
 * Shows the platform's unit settings screen and handles its reset entry, which clears every stored
 * preference except the display keys. onCreate takes the XML resource from
 * PlatformConfig.getUnitPreferenceXml and keeps it so the reset can reload its defaults. The reset
 * applies the removals first, then reloads defaults, releases the core through a new
 * GameSaveManager, updates the vpad alpha seek bar and shows a toast. A birthday date picker,
 * saved as three integer keys, is attached to one preference only under the WSC platform check.
 */
package com.valranex.preference;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.DatePicker;
import android.widget.Toast;

import com.valranex.GameSaveManager;
import com.valranex.utility.PlatformConfig;
import com.pavelsikun.seekbarpreference.SeekBarPreference;
import com.vmgba.lite.R;

import java.util.Map;

public class UnitPreferenceFragment extends PreferenceFragment {

    private int preferenceXmlRes;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.preferenceXmlRes = PlatformConfig.getUnitPreferenceXml();
        addPreferencesFromResource(this.preferenceXmlRes);

        if("GBA".equals("WSC")) {

            Preference preferenceBirthday = findPreference("settings_core_personal_data_birthday_key");

            preferenceBirthday.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    showBirthdayDialog(preference);

                    // Returning false leaves the click unhandled by this listener, so normal
                    // preference click processing still runs.
                    return false;

                }

            });

        }

    }

    /**
     * Opens a date picker seeded from the stored birthday, using 1970, 1 and 1 for any absent key.
     * Confirmed values are written back exactly as onDateSet reports them, so reopening the dialog
     * shows the saved date.
     */
    private void showBirthdayDialog(Preference preference) {

        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(preference.getContext());

        int year = sharedPreferences.getInt("settings_core_personal_data_birthday_year_key", 1970);
        int month = sharedPreferences.getInt("settings_core_personal_data_birthday_month_key", 1);
        int day = sharedPreferences.getInt("settings_core_personal_data_birthday_day_key", 1);

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putInt("settings_core_personal_data_birthday_year_key", year);
                editor.putInt("settings_core_personal_data_birthday_month_key", monthOfYear);
                editor.putInt("settings_core_personal_data_birthday_day_key", dayOfMonth);

                editor.apply();

            }

        };

        DatePickerDialog datePickerDialog =
                new DatePickerDialog(preference.getContext(), dateSetListener, year, month, day);

        datePickerDialog.show();

    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        final String key = preference.getKey();

        boolean result = false;

        if(key != null && key.equals("settings_other_reset_key")) {

            // 表示設定以外の項目をリセットする

            SharedPreferences defaultSharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext());

            SharedPreferences.Editor editor = defaultSharedPreferences.edit();

            Map<String, ?> preferences = defaultSharedPreferences.getAll();

            if(preferences.size() > 0) {

                for(String storedKey : preferences.keySet()) {

                    // The test is negated, so everything except the three display keys is removed,
                    // the reverse of the display screen's reset.
                    if(!DisplayPreferenceKeys.isDisplaySettingKey(storedKey)) {
                        editor.remove(storedKey);
                    }

                }

                editor.apply();

            }

            // Only keys without a value are filled. After the removal above, that means every
            // cleared setting defined in the unit XML.
            PreferenceManager.setDefaultValues(preference.getContext(), this.preferenceXmlRes, true);

            // A new manager is built on the preference's context for this call rather than held in
            // a field.
            GameSaveManager gameSaveManager = new GameSaveManager(preference.getContext());

            gameSaveManager.releaseCore();

            // SeekBarPreference の値も直接既定値に戻す
            SeekBarPreference preferenceVpadAlpha = (SeekBarPreference)findPreference("pref_vpad_alpha_key");
            preferenceVpadAlpha.a(100);

            editor.putString("settings_other_save_data_path_key", "");

            if("GBA".equals("WSC")) {

                editor.putString("settings_core_personal_data_name_key", "");
                editor.putString("list_settings_core_personal_data_sex_key", "");
                editor.putString("list_settings_core_personal_data_blood_key", "");
                editor.putInt("settings_core_personal_data_birthday_year_key", 1970);
                editor.putInt("settings_core_personal_data_birthday_month_key", 1);
                editor.putInt("settings_core_personal_data_birthday_day_key", 1);

                // to preference file
                editor.apply();

            }

            if("GBA".equals("PSX")) {
                gameSaveManager.setBiosFile("none");
            }

            Toast.makeText(preference.getContext(), R.string.settings_other_reset_msg, Toast.LENGTH_LONG).show();

            // Returning true marks the click as consumed, so the base class does not also process
            // the reset entry.
            result = true;

        }
        else {

            result = super.onPreferenceTreeClick(preferenceScreen, preference);

        }

        return result;

    }

}
