/*
 * Gives every test the same simulated phone and common ways into the app's screens. setUp must run
 * before any activity is built, because it clears the app's static singletons and saved pictures,
 * installs the camera feature, two camera infos, mounted storage and a fixed ANDROID_ID, and binds
 * the connection service to a real binder. open drives the home screen the way a user would and
 * hands back the screen that was started. galleryPicture stores a known striped bitmap through the
 * app's own saving code and returns its media-store URI.
 */
package com.brilavik.beautiecam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.brilavik.beautiecam.activity.ImageRevisionActivity;
import com.brilavik.beautiecam.share.SharedVariable;
import com.brilavik.service.MezzoStServie;
import com.facebook.share.widget.ShareDialog;
import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device parts a phone has (a back and a front camera, mounted storage, an ANDROID_ID), a
 * fresh process, and the ways into the app's screens from its start.
 */
public final class Phone {
	private Phone() {
	}

	public static void setUp() {
		// The app's singletons and the editor's pictures outlive a test in the sandbox, as they
		// would outlive a screen in a process.
		resetStatic(SharedVariable.class, "instance");
		// Each static field is set to null by reflection, so a test never sees state left behind
		// by an earlier one.
		resetStatic(EasyTracker.class, "instance");
		resetStatic(ShareDialog.class, "lastShown");
		for (String picture : new String[] { "original_bm", "revision_bm", "save_bm" }) {
			resetStatic(ImageRevisionActivity.class, picture);
		}
		Context context = RuntimeEnvironment.getApplication();
		// The camera feature, mounted storage and two cameras are what the home screen checks
		// before it opens the camera.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Tests hash this same string to build the expected device parameter of a report.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Id 0 is the back camera and id 1 the front one; CameraActivityTest expects 0 to open
		// first and 1 after the turn button.
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		// Robolectric binds services with a null binder unless it is given the service's own.
		MezzoStServie service = Robolectric.setupService(MezzoStServie.class);
		// The binding is registered for the service's component name, so every bind from the app
		// receives the binder from onBind.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, MezzoStServie.class), service.onBind(null));
	}

	/**
	 * Works on private fields too; a missing field name or a refused set becomes an AssertionError
	 * that carries the cause.
	 */
	static void resetStatic(Class<?> cls, String field) {
		try {
			java.lang.reflect.Field f = cls.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the app, taps one of its home buttons and opens the screen that button starts. */
	public static <T extends Activity> T open(int buttonId, Class<T> screen) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(buttonId).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		// Fails when the button starts a different screen; otherwise the screen is built from that
		// same intent, so its extras arrive as the app sent them.
		Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** A 120x160 picture of one-pixel stripes, grey 60 and 76, already in the gallery. */
	public static Uri galleryPicture() {
		Bitmap picture = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 160; y++) {
			for (int x = 0; x < 120; x++) {
				// Even columns are grey 60 and odd columns grey 76, so pixel (0,0) reads 60 and
				// pixel (1,0) reads 76.
				picture.setPixel(x, y, x % 2 == 0 ? Color.rgb(60, 60, 60) : Color.rgb(76, 76, 76));
			}
		}
		Context context = RuntimeEnvironment.getApplication();
		// Saved through the app's SaveImage so the picture gets a media-store row like a real
		// gallery picture.
		SharedVariable.getInstance().SaveImage(picture, true, context, null);
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, null, null, null);
		// The last row the query returns is taken as the picture just saved.
		cursor.moveToLast();
		Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
		cursor.close();
		return uri;
	}
}
