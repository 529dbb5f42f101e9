/*
 * Drives the settings screen under Robolectric and checks two things. First, ticking checkboxes
 * there changes the SharedVariable singleton at once. Second, freshly built HomeActivity and
 * SettingActivity screens bring those choices back from saved settings. The second test clicks the
 * version row, builds AboutActivity from the intent that the click started, and expects it to show
 * version 1.0.
 */
package com.brilavik.beautiecam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brilavik.beautiecam.AppTestRunner;
import com.brilavik.beautiecam.HomeActivity;
import com.brilavik.beautiecam.Phone;
import com.brilavik.beautiecam.R;
import com.brilavik.beautiecam.share.SharedVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class SettingActivityTest {
	@Test
	public void settingsApplyAtOnceAndAtTheNextStart() {
		Phone.setUp();
		SettingActivity settings = Phone.open(R.id.btn_setting, SettingActivity.class);
		((CheckBox) settings.findViewById(R.id.CheckBox01)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.CheckBox02)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.CheckBox04)).setChecked(true);
		assertTrue(SharedVariable.getInstance().getGeoTagging());
		assertTrue(SharedVariable.getInstance().getFlashMode());
		assertTrue(SharedVariable.getInstance().getNonSoundMode());

		// The flash flag is cleared only in memory before HomeActivity is built. The assertion
		// below expects it true again, so starting the home screen must reload the saved setting.
		SharedVariable.getInstance().setFlashMode(false);
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertTrue(SharedVariable.getInstance().getFlashMode());
		assertFalse(SharedVariable.getInstance().getCameraMode());
		// This is a new screen rather than the first one, so its ticks can only come from the
		// stored settings, not from leftover view state. The box that was never ticked must still
		// show unticked.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.CheckBox02)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.CheckBox03)).isChecked());
	}

	@Test
	public void aboutShowsTheVersion() {
		Phone.setUp();
		SettingActivity settings = Phone.open(R.id.btn_setting, SettingActivity.class);
		settings.findViewById(R.id.layout_version).performClick();
		// The click only queues an intent. Building AboutActivity from that intent runs it with
		// whatever extras the settings screen put in.
		Intent next = shadowOf(settings).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.text_version_num)).getText().toString());
	}
}
