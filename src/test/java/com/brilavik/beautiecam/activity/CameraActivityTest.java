/*
 * Exercises the camera screen, opened from home after Phone.setUp, by standing in for the device.
 * The surface callbacks are called by hand, NV21 frames are pushed through the camera shadow's
 * preview callback, and autofocus and picture data are delivered by the test itself. Frames are
 * drawn on the view's render thread, so the helpers sleep in real time before reading the last
 * bitmap. Results are read back from SharedVariable, the saved file, the activity's preferences
 * and the camera shadow.
 */
package com.brilavik.beautiecam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.brilavik.beautiecam.AppTestRunner;
import com.brilavik.beautiecam.Phone;
import com.brilavik.beautiecam.R;
import com.brilavik.beautiecam.camera.CameraView;
import com.brilavik.beautiecam.share.SharedVariable;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(AppTestRunner.class)
public class CameraActivityTest {
	private CameraActivity camera;

	@Before
	public void openCamera() {
		Phone.setUp();
		// Opens the camera the way a user would, through the home screen's take-picture button.
		camera = Phone.open(R.id.btn_take_picture, CameraActivity.class);
	}

	/** Android's surface callbacks for the preview view. */
	static CameraView surface(CameraActivity camera) {
		// The preview view is the first child of the camera layout.
		CameraView view = (CameraView) ((LinearLayout) camera.findViewById(R.id.layout_camera)).getChildAt(0);
		// Created must come before changed: the view opens the camera on creation, as the
		// front-camera test shows when the last opened id becomes 1 only after surfaceCreated.
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 800, 480);
		return view;
	}

	/** The surface callbacks, then NV21 preview frames of luma y. */
	static CameraView startPreview(CameraActivity camera, int y) throws Exception {
		CameraView view = surface(camera);
		frame(view, y);
		// Runs work that the frames posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	/** Hands the preview a few frames, as the camera would, and returns the last one shown. */
	static Bitmap frame(CameraView view, int y) throws Exception {
		// 640x480 NV21 is a full luma plane of 307200 bytes followed by 153600 bytes of
		// interleaved chroma, 460800 in all. Chroma 128 carries no colour, so every frame is plain
		// grey y.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		java.util.Arrays.fill(nv21, 0, 640 * 480, (byte) y);
		java.util.Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
		for (int i = 0; i < 5; i++) {
			// Real sleeps, because the frames are drawn on the view's own thread and not on the
			// looper.
			Thread.sleep(50);
			shadowOf(view.getmCamera()).invokePreviewCallback(nv21);
		}
		Thread.sleep(100);
		return view.getTake_PictureBitmap();
	}

	static byte[] jpeg(int color) {
		// A single-colour 320x240 JPEG passed to the picture callback as the camera's data; the
		// saved file keeps its width of 320.
		Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void shutterFocusesAndSavesPictureInBeautieCamera() throws Exception {
		CameraView view = startPreview(camera, 100);
		Camera device = view.getmCamera();
		camera.findViewById(R.id.imgbtn_takepicture).performClick();
		assertTrue(shadowOf(device).hasRequestedAutoFocus());
		// A successful focus lets the shot go on, and the test then hands the picture data to the
		// activity's callback itself.
		shadowOf(device).invokeAutoFocusCallback(true, device);
		camera.jpegCallback.onPictureTaken(jpeg(0xff336699), device);

		String path = SharedVariable.getInstance().getSavedFilePath();
		assertTrue(path, path.contains("/BeautieCamera/") && new File(path).length() > 0);
		Bitmap saved = BitmapFactory.decodeFile(path);
		assertEquals(320, saved.getWidth());
		assertNotNull(((android.widget.ImageView) camera.findViewById(R.id.img_picbox)).getDrawable());
		assertEquals(path, camera.getLastImagePath());
		// The flag is true again once the picture is saved.
		assertTrue(camera.cameraFlag);
	}

	@Test
	public void silentShotSavesTheFilteredPreviewFrame() throws Exception {
		// In silent mode the shot is taken from the current preview frame: autofocus is never
		// requested and the saved width is the frame's 640.
		SharedVariable.getInstance().setNonSoundMode(true);
		CameraView view = surface(camera);
		// A shot before the first frame saves nothing and leaves the camera ready.
		camera.findViewById(R.id.imgbtn_takepicture).performClick();
		// No frame has been drawn yet, so the saved path is still empty.
		assertEquals("", SharedVariable.getInstance().getSavedFilePath());
		assertTrue(camera.cameraFlag);
		camera.findViewById(R.id.layout_effect_filter2).performClick();
		frame(view, 100);
		camera.findViewById(R.id.imgbtn_takepicture).performClick();

		assertTrue(!shadowOf(view.getmCamera()).hasRequestedAutoFocus());
		Bitmap saved = BitmapFactory.decodeFile(SharedVariable.getInstance().getSavedFilePath());
		assertEquals(640, saved.getWidth());
		// The grey frame of 100 stays grey under filter 2: red stays within 3 of 100 and equals
		// blue.
		int pixel = saved.getPixel(320, 240);
		assertEquals(100, android.graphics.Color.red(pixel), 3);
		assertEquals(android.graphics.Color.red(pixel), android.graphics.Color.blue(pixel));
	}

	@Test
	public void filterAndBackgroundChoiceShapeThePreviewAndAreKept() throws Exception {
		// Midnight from the first frame: grey 100 brightened 2.5 times where the threshold keeps it.
		camera.findViewById(R.id.layout_effect_filter8).performClick();
		CameraView view = startPreview(camera, 100);
		// 100 times 2.5 is 250, within 3.
		assertEquals(250, android.graphics.Color.red(view.getTake_PictureBitmap().getPixel(320, 240)), 3);
		camera.findViewById(R.id.imgbtn_filter).performClick();
		assertTrue(camera.findViewById(R.id.rlayout_right_filter).isShown());
		camera.findViewById(R.id.layout_effect_filter5).performClick();
		camera.findViewById(R.id.imgbtn_background).performClick();
		// Opening the background panel hides the filter panel.
		assertTrue(!camera.findViewById(R.id.rlayout_right_filter).isShown());
		camera.findViewById(R.id.layout_back_filter04).performClick();

		// The filter5 and back_filter04 items are stored as type 4 and background 2.
		assertEquals(4, SharedVariable.getInstance().getFilterType());
		assertEquals(2, SharedVariable.getInstance().getBackgroundType());
		assertTrue(camera.findViewById(R.id.layout_back_filter04).isSelected());
		Bitmap shown = frame(view, 100);
		// Filter 5 adds red (20,0,0); frame 04 covers the edges with its own colour.
		int centre = shown.getPixel(320, 240);
		assertTrue(android.graphics.Color.red(centre) > android.graphics.Color.blue(centre) + 10);
		Bitmap art = BitmapFactory.decodeResource(camera.getResources(), R.drawable.back_effect_04_a);
		// The preview's edge pixel takes the frame art's own colour.
		assertEquals(art.getPixel(0, 0), shown.getPixel(2, 2));
		// Both choices are also written to the activity's preferences.
		assertEquals(4, camera.mpreference.getInt(SharedVariable.getInstance().getSharedPreferencesFilter()));
		assertEquals(2, camera.mpreference.getInt(SharedVariable.getInstance().getSharedPreferencesBackground()));

		// Reset returns the filter to 0 and the background to -1, both in SharedVariable and in
		// the stored preference.
		camera.findViewById(R.id.imgbtn_reset).performClick();
		assertEquals(0, SharedVariable.getInstance().getFilterType());
		assertEquals(-1, SharedVariable.getInstance().getBackgroundType());
		assertTrue(!camera.findViewById(R.id.layout_back_filter04).isSelected());
		assertEquals(-1, camera.mpreference.getInt(SharedVariable.getInstance().getSharedPreferencesBackground()));
	}

	@Test
	public void turnButtonSwitchesToTheFrontCamera() throws Exception {
		startPreview(camera, 100);
		assertEquals(0, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
		camera.findViewById(R.id.img_cam_turn).performClick();
		// Turning replaces the preview view with one in self mode; the front camera (id 1) opens
		// only when its surface is created.
		CameraView front = (CameraView) ((LinearLayout) camera.findViewById(R.id.layout_camera)).getChildAt(0);
		assertTrue(front.isMselfMode());
		front.surfaceCreated(front.getHolder());
		assertEquals(1, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void geotaggedPictureCarriesTheLocation() throws Exception {
		android.location.LocationManager locations = (android.location.LocationManager) camera.getSystemService(android.content.Context.LOCATION_SERVICE);
		android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		here.setLatitude(37.5665);
		here.setLongitude(126.978);
		shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
		SharedVariable.getInstance().setGeoTagging(true);
		// Resume runs again after geotagging is switched on, so the activity reads the GPS
		// location set above.
		camera.onResume();
		CameraView view = startPreview(camera, 100);
		camera.findViewById(R.id.imgbtn_takepicture).performClick();
		shadowOf(view.getmCamera()).invokeAutoFocusCallback(true, view.getmCamera());
		camera.jpegCallback.onPictureTaken(jpeg(0xff808080), view.getmCamera());

		float[] latLong = new float[2];
		// EXIF keeps the position as degree, minute and second rationals, hence the 0.001
		// tolerance.
		assertTrue(new android.media.ExifInterface(SharedVariable.getInstance().getSavedFilePath()).getLatLong(latLong));
		assertEquals(37.5665, latLong[0], 0.001);
		assertEquals(126.978, latLong[1], 0.001);
	}

	@Test
	public void pictureBoxOpensTheLastPictureInTheEditor() throws Exception {
		CameraView view = startPreview(camera, 100);
		camera.findViewById(R.id.imgbtn_takepicture).performClick();
		shadowOf(view.getmCamera()).invokeAutoFocusCallback(true, view.getmCamera());
		camera.jpegCallback.onPictureTaken(jpeg(0xff336699), view.getmCamera());

		// The picture box starts the editor and finishes the camera; the editor built from that
		// intent shows the picture and starts no gallery pick.
		camera.findViewById(R.id.img_picbox).performClick();
		android.content.Intent next = shadowOf(camera).getNextStartedActivity();
		assertEquals(ImageRevisionActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(camera.isFinishing());
		ImageRevisionActivity editor = org.robolectric.Robolectric.buildActivity(ImageRevisionActivity.class, next).setup().get();
		assertNotNull(((android.widget.ImageView) editor.findViewById(R.id.img_content)).getDrawable());
		assertEquals(null, shadowOf(editor).getNextStartedActivity());
	}

	@Test
	public void smallSurfaceAndLeavingTheCameraEndCleanly() throws Exception {
		CameraView view = startPreview(camera, 100);
		// No preview size fits a 200x100 surface; the preview keeps its size.
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 200, 100);
		assertNotNull(frame(view, 100));

		// A destroyed surface ends the render thread, which releases the frame buffers.
		view.surfaceDestroyed(view.getHolder());
		// Polls for up to 2 s, in 20 ms steps, until the bitmap is released.
		for (int i = 0; i < 100 && view.getTake_PictureBitmap() != null; i++) {
			Thread.sleep(20);
		}
		assertNull(view.getTake_PictureBitmap());

		SensorManager sensors = (SensorManager) camera.getSystemService(android.content.Context.SENSOR_SERVICE);
		// The accelerometer is added before the second camera screen is built, so that screen
		// registers exactly one listener, and destroy removes it.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<CameraActivity> again = Robolectric.buildActivity(CameraActivity.class, camera.getIntent()).setup();
		assertEquals(1, shadowOf(sensors).getListeners().size());
		again.pause().stop().destroy();
		assertEquals(0, shadowOf(sensors).getListeners().size());
	}
}
