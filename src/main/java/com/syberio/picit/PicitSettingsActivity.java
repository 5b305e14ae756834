/*
 * Points the preference manager at GlobalState.PREFS_NAME before loading the preference XML. The
 * values edited here, such as pref_key_location, are then the ones PicitMainActivity reads.
 */
package com.syberio.picit;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen, kept in the preferences named GlobalState.PREFS_NAME.
 */
public class PicitSettingsActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(GlobalState.PREFS_NAME);
        addPreferencesFromResource(R.xml.preferences);
    }
}
