package com.torvirix.apprec.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.torvirix.apprec.R;

/**
 * Shows the user settings of R.xml.settings, stored in the default shared preferences. The caller
 * (request 441) compares them with the stored settings when this screen closes and tells the
 * server of changes.
 */
public class SettingsActivity extends PreferenceActivity {
	public static final String MODULE_NAME = "SettingsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
