/*
 * Starts the home screen under controlled device settings and checks its start-up report, ads,
 * analytics, consent panel, exit dialog, camera checks, service start and binding, and the handler
 * it builds on resume. Each test begins with Phone.setUp, which gives a fixed ANDROID_ID, a back
 * and a front camera and mounted storage. Settings that the start reads, such as preferences, SIM
 * country, storage state or locale, are set before the activity is built. A ReportServer is open
 * only where a report is checked.
 */
package com.brilavik.beautiecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.brilavik.beautiecam.activity.CameraActivity;
import com.brilavik.beautiecam.share.SharedVariable;
import com.brilavik.service.MezzoStServie;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class HomeActivityTest {
	private Context context;

	@Before
	public void setUp() {
		Phone.setUp();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Same preference file name that the app reads, so values committed here are seen on the next
	 * start.
	 */
	private SharedPreferences settings() {
		return context.getSharedPreferences("Beautiecam_Preference", Context.MODE_PRIVATE);
	}

	private HomeActivity start() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	@Test
	public void startLoadsSettingsReportsTheDeviceAndShowsAds() throws Exception {
		// Geotagging is stored before start; the assertion further down shows that start copies it
		// into SharedVariable.
		settings().edit().putBoolean(SharedVariable.getInstance().getSharedPreferencesGeoTagging(), true).commit();
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The space in the carrier name comes back as "Carrier+One" in the expected tracker query,
		// so the value is form-encoded.
		shadowOf(phone).setNetworkOperatorName("Carrier One");
		shadowOf(phone).setNetworkCountryIso("us");
		try (ReportServer server = new ReportServer()) {
			org.robolectric.android.controller.ActivityController<HomeActivity> started = Robolectric.buildActivity(HomeActivity.class).setup();
			HomeActivity home = started.get();

			assertTrue(home.findViewById(R.id.btn_take_picture).isShown());
			assertTrue(home.findViewById(R.id.btn_revision).isShown());
			assertTrue(home.findViewById(R.id.btn_setting).isShown());
			assertTrue(SharedVariable.getInstance().getGeoTagging());
			assertTrue(SharedVariable.getInstance().getHasCamera());
			assertEquals("/tracker?device=" + home.getMD5Hash("a1b2c3d4e5f60718") + "&version=1.0&carrier=Carrier+One&country=us", server.next());
			RelativeLayout ads = (RelativeLayout) home.findViewById(R.id.rlayout_advertise);
			// The banner is taken as the ad layout's last child.
			com.google.android.gms.ads.AdView banner = (com.google.android.gms.ads.AdView) ads.getChildAt(ads.getChildCount() - 1);
			assertEquals(SharedVariable.getInstance().getAdmobID(), banner.getAdUnitId());
			assertNotNull(banner.getLastRequest());
			// A pause and resume must not add another banner, so the child count is compared
			// across them.
			int children = ads.getChildCount();
			started.pause().resume();
			assertEquals(children, ads.getChildCount());
			// The event action of the first analytics hit.
			assertEquals("Main", EasyTracker.getInstance(home).getHits().get(0).get("&ea"));
			assertEquals(home, EasyTracker.getInstance(home).getCurrentActivity());
		}
	}

	@Test
	public void koreanConsentNeedsBothBoxesAndIsRemembered() {
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A "kr" SIM country makes the start show the consent panel with the first terms page
		// loaded.
		shadowOf(phone).setSimCountryIso("kr");
		HomeActivity home = start();
		View panel = home.findViewById(R.id.layoutPrivate);
		assertTrue(panel.isShown());
		assertEquals("file:///android_asset/m_mprivate1.html", shadowOf((WebView) home.findViewById(R.id.mobile_private_webview1)).getLastLoadedUrl());

		// With only the first box ticked, OK shows the toast and keeps the panel.
		home.findViewById(R.id.btnCheck1).performClick();
		home.findViewById(R.id.btnOk).performClick();
		assertEquals("약관에 모두 동의해주세요", ShadowToast.getTextOfLatestToast());
		assertTrue(panel.isShown());

		home.findViewById(R.id.btnCheck2).performClick();
		home.findViewById(R.id.btnOk).performClick();
		assertFalse(panel.isShown());
		// A fresh start over the same preferences hides the panel, so the consent outlives the
		// activity.
		assertFalse(start().findViewById(R.id.layoutPrivate).isShown());
	}

	/**
	 * Sends both the down and the up event of one press, as a real key would.
	 */
	private static void pressBack(HomeActivity home) {
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	@Config(qualifiers = "tvdpi")
	public void backAsksBeforeClosing() {
		HomeActivity home = start();
		pressBack(home);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(home.isFinishing());
		// 213 dpi is not one of the listed densities; the ad still fits the screen.
		assertTrue(dialog.findViewById(R.id.ending_ad).getLayoutParams().width <= home.getResources().getDisplayMetrics().widthPixels);
		dialog.findViewById(R.id.btnCancel).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(home.isFinishing());

		// The second back press opens a new dialog, whose confirm button finishes the activity.
		pressBack(home);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
		assertTrue(home.isFinishing());
	}

	@Test
	public void cameraButtonNeedsACameraAndMountedStorage() {
		// Storage is removed but the camera from Phone.setUp remains, so the first click warns
		// about storage.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
		HomeActivity home = start();
		home.findViewById(R.id.btn_take_picture).performClick();
		assertEquals(home.getString(R.string.sd_warn), ShadowToast.getTextOfLatestToast());
		// Storage is still removed, yet the camera warning now shows, so the missing camera is
		// reported first.
		SharedVariable.getInstance().setHasCamera(false);
		home.findViewById(R.id.btn_take_picture).performClick();
		assertEquals(home.getString(R.string.cam_warn), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void cameraModeStartsInTheCamera() {
		settings().edit().putBoolean(SharedVariable.getInstance().getSharedPreferencesCameraMode(), true).commit();
		HomeActivity home = start();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void connectionServiceIsStartedAndBoundOnce() {
		HomeActivity home = start();
		Intent started = shadowOf(home).getNextStartedService();
		assertEquals(MezzoStServie.class.getName(), started.getComponent().getClassName());
		// Robolectric tracks bindings on the application, so the count is read there and not on
		// the activity.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		// Cleared so that the second start's result is read alone.
		shadowOf(home).clearStartedServices();

		android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(context, MezzoStServie.class);
		// Listing the service as running makes the next start skip starting it; the binding count
		// stays at one across both starts.
		shadowOf((android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		HomeActivity again = start();
		assertNull(shadowOf(again).getNextStartedService());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void ucloudHandlerIsCreatedOnceOnResumeInKorea() {
		// With all three stored values and the Korean locale, resume builds the handler off the
		// main thread.
		settings().edit().putString("ucloud_token", "t").putString("ucloud_secret", "s").putString("ucloud_folderid", "f").commit();
		org.robolectric.android.controller.ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		// Advances the main looper 20 ms at a time, up to 10 s in total, stopping as soon as the
		// handler appears.
		for (int i = 0; i < 500 && SharedVariable.getInstance().getM_APIHandler() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
		com.kt.openplatform.sdk.KTOpenApiHandler handler = SharedVariable.getInstance().getM_APIHandler();
		assertEquals(SharedVariable.getInstance().getKey(), handler.getKey());
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Identity comparison: a second resume keeps the same handler instead of building another.
		assertTrue(handler == SharedVariable.getInstance().getM_APIHandler());
		assertTrue(((com.mapps.android.view.AdView) controller.get().findViewById(R.id.ad)).isStarted());
	}
}
