/*
 * Opens the picture editor from home after Phone.setUp and checks how it loads, edits, smooths,
 * saves and shares a picture. The editor either gets the striped gallery picture from
 * Phone.galleryPicture through the answer to its pick request, or gets a URI handed over in
 * SharedVariable. Edits are read back from the bitmap in the content view, using the green channel
 * of the grey stripes. Background smoothing is awaited by looping the main looper until a new
 * bitmap appears and the progress layout is hidden.
 */
package com.brilavik.beautiecam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.brilavik.beautiecam.AppTestRunner;
import com.brilavik.beautiecam.HomeActivity;
import com.brilavik.beautiecam.Phone;
import com.brilavik.beautiecam.R;
import com.brilavik.beautiecam.share.SharedVariable;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class ImageRevisionActivityTest {
	private ImageRevisionActivity editor;

	@Before
	public void setUp() {
		Phone.setUp();
	}

	/** Opens the editor from the home screen and picks the gallery picture. */
	private void openEditorAndPick() {
		// The picture is stored before the editor opens; the editor asks for a pick, and the test
		// answers it with that picture's URI.
		Uri picked = Phone.galleryPicture();
		editor = Phone.open(R.id.btn_revision, ImageRevisionActivity.class);
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
	}

	private Bitmap shown() {
		return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.img_content)).getDrawable()).getBitmap();
	}

	/**
	 * The stripes have equal channels, so green stands for the grey level.
	 */
	private static int grey(int pixel) {
		return Color.green(pixel);
	}

	@Test
	public void pickedPictureIsLoaded() {
		openEditorAndPick();
		// The loaded picture keeps width 120 and the grey-60 and grey-76 stripes, each within 3.
		assertEquals(120, shown().getWidth());
		assertEquals(60, grey(shown().getPixel(0, 0)), 3);
		assertEquals(76, grey(shown().getPixel(1, 0)), 3);
	}

	@Test
	public void cancelledPickWithNothingLoadedClosesTheEditor() {
		editor = Phone.open(R.id.btn_revision, ImageRevisionActivity.class);
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		// A cancelled pick while no picture is loaded finishes the editor.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void shadeAndBrightnessBarsRecomputeThePicture() {
		openEditorAndPick();
		editor.findViewById(R.id.imgbtn_effect1).performClick();
		assertTrue(editor.findViewById(R.id.rlayout_rivision_effect).isShown());
		SeekBar brightness = (SeekBar) editor.findViewById(R.id.seekBar2);
		brightness.setProgress(50);
		// setProgress alone does not call the listener's stop callback, so the test calls it as a
		// finished drag would; the picture is recomputed there.
		shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
		// Shade 0 counts as 1, a gain of 1.1, then 50 is added: 60 becomes 116.
		assertEquals(116, grey(shown().getPixel(0, 0)), 4);
	}

	@Test
	public void filtersAndBackgroundsApplyToThePicture() {
		openEditorAndPick();
		editor.findViewById(R.id.imgbtn_effect3).performClick();
		editor.findViewById(R.id.rlayout_effect_filter5).performClick();
		// Filter 5 adds red (20,0,0).
		int tinted = shown().getPixel(60, 80);
		// The tint leaves red 20 above blue at the centre, within 4.
		assertEquals(Color.blue(tinted) + 20, Color.red(tinted), 4);

		editor.findViewById(R.id.imgbtn_effect2).performClick();
		editor.findViewById(R.id.layout_background_effect_filter3).performClick();
		Bitmap art = BitmapFactory.decodeResource(editor.getResources(), R.drawable.back_effect_03);
		// After background 3 the corner takes the art's colour while the centre keeps the filter's
		// red tint.
		assertEquals(art.getPixel(0, 0), shown().getPixel(0, 0));
		assertEquals(Color.blue(tinted) + 20, Color.red(shown().getPixel(60, 80)), 4);

		// Toggle 3 restores the original stripe and sets the filter back to 0 and the background
		// to -1.
		editor.findViewById(R.id.imgbtn_toogle3).performClick();
		assertEquals(60, grey(shown().getPixel(0, 0)), 3);
		assertEquals(0, SharedVariable.getInstance().getRevisionFilterType());
		assertEquals(-1, SharedVariable.getInstance().getRevisionBackgroundType());
	}

	/**
	 * Coordinates are in the view's space; the up event comes 50 ms after the down at the same
	 * point.
	 */
	private void tap(float x, float y) {
		View content = editor.findViewById(R.id.img_content);
		long now = SystemClock.uptimeMillis();
		content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		content.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Lets the smoothing run, as the main looper and its background work would, until it shows. */
	private void waitForSmoothing(Bitmap before) throws InterruptedException {
		View progress = editor.findViewById(R.id.layout_progress);
		// Waits up to 500 rounds of 20 ms, that is 10 s, until the shown bitmap is a new object
		// and the progress layout is hidden; the assertions that follow decide the outcome.
		for (int i = 0; i < 500 && (shown() == before || progress.isShown()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void smoothingWorksAtTappedSpotsAndOnTheWholePicture() throws Exception {
		openEditorAndPick();
		editor.findViewById(R.id.imgbtn_effect4).performClick();
		assertTrue(editor.findViewById(R.id.magic_tool).isShown());
		View content = editor.findViewById(R.id.img_content);
		// The picture is 120x160, so these factors turn picture pixels into view coordinates for
		// the tap.
		float scaleX = content.getWidth() / 120f;
		float scaleY = content.getHeight() / 160f;
		// Pixels 80 apart in both directions sit alike in the picture's 8x8 JPEG blocks.
		assertEquals(grey(shown().getPixel(96, 96)), grey(shown().getPixel(16, 16)));
		Bitmap before = shown();
		tap(16 * scaleX, 16 * scaleY);
		waitForSmoothing(before);
		// Only the tapped spot changes: (16,16) ends at least 2 above its twin at (96,96), which
		// matched before.
		assertTrue(grey(shown().getPixel(16, 16)) - grey(shown().getPixel(96, 96)) >= 2);

		before = shown();
		editor.findViewById(R.id.imgbtn_effect5).performClick();
		waitForSmoothing(before);
		// Whole-picture smoothing moves (96,96) by at least 2 from its value in the previous
		// bitmap.
		assertTrue(grey(shown().getPixel(96, 96)) - grey(before.getPixel(96, 96)) >= 2);
	}

	@Test
	public void menuGoesHomeShowsInfoOffersCameraAndOpensSettings() {
		openEditorAndPick();
		editor.findViewById(R.id.imgbtn_toogle5).performClick();
		assertTrue(editor.findViewById(R.id.rlayout_info).isShown());
		// Tapping the info overlay hides it.
		editor.findViewById(R.id.rlayout_info).performClick();
		assertTrue(!editor.findViewById(R.id.rlayout_info).isShown());

		editor.findViewById(R.id.imgbtn_effect6).performClick();
		Intent settings = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		// After returning from the settings screen, the settings button is deselected.
		shadowOf(editor).receiveResult(settings, Activity.RESULT_OK, null);
		assertTrue(!editor.findViewById(R.id.imgbtn_effect6).isSelected());

		editor.findViewById(R.id.imgbtn_toogle4).performClick();
		Dialog select = ShadowDialog.getLatestDialog();
		// The share dialog's camera button starts the camera screen.
		select.findViewById(R.id.dlg_btn_camera).performClick();
		assertEquals(CameraActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

		editor.findViewById(R.id.imgbtn_toogle1).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void savingWritesTheEditedPictureToTheGallery() throws Exception {
		// A URI handed over in SharedVariable makes the editor open with that picture and no pick.
		SharedVariable.getInstance().setTempUri(Phone.galleryPicture());
		editor = Phone.open(R.id.btn_revision, ImageRevisionActivity.class);
		// A handed-over picture saved before any edit, from a dialog that stayed open while the
		// screen paused. The next edit replaces the saved picture and leaves the original for a
		// reset.
		editor.findViewById(R.id.imgbtn_toogle2).performClick();
		Dialog first = ShadowDialog.getLatestDialog();
		// The save dialog stays open across a pause and resume, and its gallery button still works
		// afterwards.
		editor.onPause();
		editor.onResume();
		first.findViewById(R.id.dlg_btn_gallery).performClick();
		assertTrue(!first.isShowing());
		editor.findViewById(R.id.imgbtn_effect3).performClick();
		editor.findViewById(R.id.rlayout_effect_filter2).performClick();
		java.lang.reflect.Field original = ImageRevisionActivity.class.getDeclaredField("original_bm");
		original.setAccessible(true);
		// The filtered edit leaves the original bitmap unrecycled, so a reset can still use it.
		assertTrue(!((Bitmap) original.get(null)).isRecycled());
		String before = SharedVariable.getInstance().getSavedFilePath();
		editor.findViewById(R.id.imgbtn_toogle2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_btn_gallery).performClick();
		// Runs the saving work posted to the main thread before the path is read.
		shadowOf(Looper.getMainLooper()).idle();

		String path = SharedVariable.getInstance().getSavedFilePath();
		// The second save writes a new file and does not reuse the first one's path.
		assertNotEquals(before, path);
		Bitmap saved = BitmapFactory.decodeFile(path);
		assertEquals(120, saved.getWidth());
		// Filter 2 keeps red and blue equal at the centre, within 4.
		assertEquals(Color.red(saved.getPixel(60, 80)), Color.blue(saved.getPixel(60, 80)), 4);
		// Exactly one media-store row carries the saved file's path.
		Cursor row = editor.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Images.Media.DATA + " = ?", new String[] { path }, null);
		assertEquals(1, row.getCount());
		row.close();
	}

	@Test
	public void facebookShareLogsInThenShowsThePictureInTheShareDialog() {
		openEditorAndPick();
		editor.findViewById(R.id.imgbtn_toogle2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_btn_facebook).performClick();
		Intent login = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(LoginManager.ACTION_LOGIN, login.getAction());
		// Answers the login request with a token, as a successful login returns.
		shadowOf(editor).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "token-1"));
		shadowOf(Looper.getMainLooper()).idle();

		Bitmap shared = ShareDialog.getLastShown().getPhotos().get(0).getBitmap();
		assertNotNull(shared);
		// sameAs compares pixels, so the shared photo matches the bitmap SharedVariable holds.
		assertTrue(shared.sameAs(SharedVariable.getInstance().getBm()));
	}
}
