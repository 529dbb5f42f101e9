/*
 * Gives each screen that extends it a BeautiecamPreference built on that screen; a subclass must
 * call super.onCreate before it reads mpreference, which is null until then.
 */
package com.brilavik.beautiecam.activity;

import android.app.Activity;
import android.os.Bundle;

import com.brilavik.beautiecam.preference.BeautiecamPreference;

/**
 * Base of the app's screens. mpreference is ready once super.onCreate has run.
 */
public class BaseActivity extends Activity {

	protected BeautiecamPreference mpreference = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mpreference = new BeautiecamPreference(this);
	}
}
