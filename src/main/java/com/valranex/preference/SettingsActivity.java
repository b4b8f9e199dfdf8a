package com.valranex.preference;

import android.app.Activity;
import android.os.Bundle;

import com.vmgba.lite.R;

/**
 * Hosts the display settings above the unit settings.
 */
public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.settingsDisplay, new DisplayPreferenceFragment())
                    .add(R.id.settingsUnit, new UnitPreferenceFragment())
                    .commit();
        }
    }
}
