/*
 * Shows the preference screen built from R.xml.preferences; each change is stored in the default
 * shared preferences that Reader, MailSender and Update read.
 */
package com.evtevel.zetu.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.evtevel.zetu.R;

/**
 * edits the password, reset address and offline settings
 */
public class SettingsActivity extends PreferenceActivity {
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
