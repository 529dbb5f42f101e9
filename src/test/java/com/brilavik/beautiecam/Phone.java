package com.brilavik.beautiecam;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.Settings;

import com.brilavik.service.MezzoStServie;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device parts a phone has: a back and a front camera, mounted storage and an ANDROID_ID.
 */
public final class Phone {
	private Phone() {
	}

	public static void setUp() {
		// The app's singletons outlive a test in Robolectric's sandbox, as they would a process.
		resetStatic(com.brilavik.beautiecam.share.SharedVariable.class, "instance");
		resetStatic(com.google.analytics.tracking.android.EasyTracker.class, "instance");
		resetStatic(com.facebook.share.widget.ShareDialog.class, "lastShown");
		for (String picture : new String[] { "original_bm", "revision_bm", "save_bm" }) {
			resetStatic(com.brilavik.beautiecam.activity.ImageRevisionActivity.class, picture);
		}
		android.content.Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		// Robolectric binds services with a null binder unless it is given the service's own.
		MezzoStServie service = Robolectric.setupService(MezzoStServie.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, MezzoStServie.class), service.onBind(null));
	}

	static void resetStatic(Class<?> cls, String field) {
		try {
			java.lang.reflect.Field f = cls.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the app and opens the camera from its camera button. */
	public static <T extends android.app.Activity> T open(int buttonId, Class<T> screen) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(buttonId).performClick();
		android.content.Intent next = shadowOf(home).getNextStartedActivity();
		org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}
}
