/*
 * Fills the about screen's version text from the process-wide SharedVariable, so it shows whatever
 * was last passed to SetVersion in this process.
 */
package com.brilavik.beautiecam.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.brilavik.beautiecam.R;
import com.brilavik.beautiecam.share.SharedVariable;

/**
 * The app's name and the version HomeActivity recorded.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView versionNum = (TextView) findViewById(R.id.text_version_num);
		versionNum.setText(SharedVariable.getInstance().getVersion());
	}
}
