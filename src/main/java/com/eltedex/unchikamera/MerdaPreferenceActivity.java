package com.eltedex.unchikamera;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Le impostazioni: il suono dello scatto ("shutterSound"), salvato nelle preference di default
 * che MainActivity legge.
 */
public class MerdaPreferenceActivity extends PreferenceActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
