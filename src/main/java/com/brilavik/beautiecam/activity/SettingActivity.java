/*
 * Keeps four check boxes in step with two stores at once: the saved preferences, read back at the
 * next start, and the process-wide SharedVariable fields that the camera reads now. On creation
 * each box is set from its saved value, and only then does one shared listener start writing each
 * change to both stores. The version row opens AboutActivity.
 */
package com.brilavik.beautiecam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brilavik.beautiecam.R;
import com.brilavik.beautiecam.share.SharedVariable;

/**
 * Geotagging, flash, start in camera and silent shutter. Each box shows its saved value; a change
 * is saved under SharedVariable's key and set in SharedVariable, so it applies at once and at the
 * next start.
 */
public class SettingActivity extends BaseActivity {

	private CheckBox chkGeoTagging;
	private CheckBox chkFlash;
	private CheckBox chkCameraMode;
	private CheckBox chkNonSound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		chkGeoTagging = (CheckBox) findViewById(R.id.CheckBox01);
		chkFlash = (CheckBox) findViewById(R.id.CheckBox02);
		chkCameraMode = (CheckBox) findViewById(R.id.CheckBox03);
		chkNonSound = (CheckBox) findViewById(R.id.CheckBox04);

		SharedVariable sv = SharedVariable.getInstance();
		// The boxes are filled from the preferences before any listener is attached, so loading
		// them does not write the same values back.
		chkGeoTagging.setChecked(mpreference.getBoolean(sv.getSharedPreferencesGeoTagging()));
		chkFlash.setChecked(mpreference.getBoolean(sv.getSharedPreferencesFlashMode()));
		chkCameraMode.setChecked(mpreference.getBoolean(sv.getSharedPreferencesCameraMode()));
		chkNonSound.setChecked(mpreference.getBoolean(sv.getSharedPreferencesNonSoundMode()));

		chkGeoTagging.setOnCheckedChangeListener(m_Change);
		chkFlash.setOnCheckedChangeListener(m_Change);
		chkCameraMode.setOnCheckedChangeListener(m_Change);
		chkNonSound.setOnCheckedChangeListener(m_Change);

		// Tapping the version row opens the about screen on top of this one.
		findViewById(R.id.layout_version).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, AboutActivity.class));
			}
		});
	}

	/**
	 * One listener serves all four boxes and picks the setting by the box's view id. Writing the
	 * preference and the shared field together means the change takes effect in the running app
	 * and also survives a restart.
	 */
	CompoundButton.OnCheckedChangeListener m_Change = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			SharedVariable sv = SharedVariable.getInstance();
			// An id that matches none of the four cases is ignored.
			switch (button.getId()) {
			case R.id.CheckBox01:
				mpreference.setBoolean(sv.getSharedPreferencesGeoTagging(), checked);
				sv.setGeoTagging(checked);
				break;
			case R.id.CheckBox02:
				mpreference.setBoolean(sv.getSharedPreferencesFlashMode(), checked);
				sv.setFlashMode(checked);
				break;
			case R.id.CheckBox03:
				mpreference.setBoolean(sv.getSharedPreferencesCameraMode(), checked);
				sv.setCameraMode(checked);
				break;
			case R.id.CheckBox04:
				mpreference.setBoolean(sv.getSharedPreferencesNonSoundMode(), checked);
				sv.setNonSoundMode(checked);
				break;
			}
		}
	};
}
