/*
 * Keeps one object per process, created by the first getInstance call, whose fields are set by
 * some screens and read by others. SaveImage relies on earlier calls: setCameraOrientation and
 * setGps decide the rotation and position it writes, and it leaves the path it wrote for
 * getSavedFilePath. AppTracker, Exec and SendPns each hand name and value pairs to report, which
 * builds a query URL and sends it from a new thread. None of them blocks the caller or reports a
 * failure back to it.
 */
package com.brilavik.beautiecam.share;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.brilavik.beautiecam.R;
import com.kt.openplatform.sdk.KTOpenApiHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app's shared state: settings loaded at start, the current camera and editor choices, the
 * picture being passed between screens, and the resource tables of filters and backgrounds.
 */
public class SharedVariable {

	/**
	 * Created lazily by getInstance and never replaced, so every caller in the process shares the
	 * same fields.
	 */
	private static SharedVariable instance = null;

	/**
	 * synchronized so that two threads making the first call cannot each create an object.
	 */
	public static synchronized SharedVariable getInstance() {
		if (instance == null) {
			instance = new SharedVariable();
		}
		return instance;
	}

	private static final String LOG_TAG = "BeautieCam";
	private static final String ADMOB_ID = "YOUR_ADMOB_ID";
	private static final String UCLOUD_KEY = "YOUR_UCLOUD_API_KEY";
	private static final String UCLOUD_SECRET = "YOUR_UCLOUD_API_SECRET";
	/** The push server's address; a run may point it elsewhere with -Dbeautiecam.pushServer. */
	private static final String PUSH_SERVER = "http://YOUR_PUSH_SERVER";
	private static final String SAVE_FOLDER = "BeautieCamera";

	private boolean hasCamera = false;
	private String version = "";
	private boolean below_gingerbread = false;
	private boolean isKorean = false;
	private boolean geoTagging = false;
	private boolean flashMode = false;
	private boolean cameraMode = false;
	private boolean nonSoundMode = false;
	private boolean facebook = false;
	private boolean twitter = false;
	private String deviceID = "";
	private String carrier = "";
	private String country = "";
	private int filterType = 0;
	/**
	 * The background types start at -1, which is outside every table below, while the filter types
	 * start at index 0.
	 */
	private int backgroundType = -1;
	private int revisionFilterType = 0;
	private int revisionBackgroundType = -1;
	/**
	 * Kept as text; SaveImage parses both and accepts a comma as the decimal mark.
	 */
	private String latitude = null;
	private String longitude = null;
	/**
	 * Degrees as given by the caller; SaveImage rounds this to the nearest right angle.
	 */
	private int cameraOrientation = 0;
	private boolean selfMode = false;
	/**
	 * Path of the last picture SaveImage wrote; a later save that fails leaves it unchanged.
	 */
	private String savedFilePath = "";
	private Uri tempUri = null;
	private Bitmap bm = null;
	/**
	 * Starts as a real PointF, and getRealPoint hands out this same object, so a caller that
	 * changes it changes the shared value.
	 */
	private PointF realPoint = new PointF();
	private KTOpenApiHandler m_APIHandler = null;

	// Camera backgrounds: index = the background type CameraActivity stores. There is no 02.
	private final int[] camera_layout_background = { R.id.layout_back_filter01, R.id.layout_back_filter03, R.id.layout_back_filter04, R.id.layout_back_filter05,
			R.id.layout_back_filter06, R.id.layout_back_filter07, R.id.layout_back_filter08, R.id.layout_back_filter09,
			R.id.layout_back_filter10, R.id.layout_back_filter11, R.id.layout_back_filter12, R.id.layout_back_filter13,
			R.id.layout_back_filter14, R.id.layout_back_filter15, R.id.layout_back_filter16, R.id.layout_back_filter17,
			R.id.layout_back_filter18, R.id.layout_back_filter19, R.id.layout_back_filter20, R.id.layout_back_filter21,
			R.id.layout_back_filter22, R.id.layout_back_filter23, R.id.layout_back_filter24, R.id.layout_back_filter25,
			R.id.layout_back_filter26, R.id.layout_back_filter27, R.id.layout_back_filter28, R.id.layout_back_filter29,
			R.id.layout_back_filter30, R.id.layout_back_filter31, R.id.layout_back_filter32, R.id.layout_back_filter33,
			R.id.layout_back_filter34, R.id.layout_back_filter35, R.id.layout_back_filter36, R.id.layout_back_filter37 };
	/**
	 * Has the same 36 positions as the camera layout table. Position 0 is drawable 01, and any
	 * position n from 1 on is drawable n+2, so position 1 is 03 and position 35 is 37.
	 */
	private final int[] camera_image_background = { R.drawable.back_effect_01_a, R.drawable.back_effect_03_a, R.drawable.back_effect_04_a, R.drawable.back_effect_05_a,
			R.drawable.back_effect_06_a, R.drawable.back_effect_07_a, R.drawable.back_effect_08_a, R.drawable.back_effect_09_a,
			R.drawable.back_effect_10_a, R.drawable.back_effect_11_a, R.drawable.back_effect_12_a, R.drawable.back_effect_13_a,
			R.drawable.back_effect_14_a, R.drawable.back_effect_15_a, R.drawable.back_effect_16_a, R.drawable.back_effect_17_a,
			R.drawable.back_effect_18_a, R.drawable.back_effect_19_a, R.drawable.back_effect_20_a, R.drawable.back_effect_21_a,
			R.drawable.back_effect_22_a, R.drawable.back_effect_23_a, R.drawable.back_effect_24_a, R.drawable.back_effect_25_a,
			R.drawable.back_effect_26_a, R.drawable.back_effect_27_a, R.drawable.back_effect_28_a, R.drawable.back_effect_29_a,
			R.drawable.back_effect_30_a, R.drawable.back_effect_31_a, R.drawable.back_effect_32_a, R.drawable.back_effect_33_a,
			R.drawable.back_effect_34_a, R.drawable.back_effect_35_a, R.drawable.back_effect_36_a, R.drawable.back_effect_37_a };
	/**
	 * Masks paired position for position with camera_image_background; all three camera tables
	 * must keep the same length and order.
	 */
	private final int[] camera_maskimage_background = { R.drawable.back_effect_01_am, R.drawable.back_effect_03_am, R.drawable.back_effect_04_am, R.drawable.back_effect_05_am,
			R.drawable.back_effect_06_am, R.drawable.back_effect_07_am, R.drawable.back_effect_08_am, R.drawable.back_effect_09_am,
			R.drawable.back_effect_10_am, R.drawable.back_effect_11_am, R.drawable.back_effect_12_am, R.drawable.back_effect_13_am,
			R.drawable.back_effect_14_am, R.drawable.back_effect_15_am, R.drawable.back_effect_16_am, R.drawable.back_effect_17_am,
			R.drawable.back_effect_18_am, R.drawable.back_effect_19_am, R.drawable.back_effect_20_am, R.drawable.back_effect_21_am,
			R.drawable.back_effect_22_am, R.drawable.back_effect_23_am, R.drawable.back_effect_24_am, R.drawable.back_effect_25_am,
			R.drawable.back_effect_26_am, R.drawable.back_effect_27_am, R.drawable.back_effect_28_am, R.drawable.back_effect_29_am,
			R.drawable.back_effect_30_am, R.drawable.back_effect_31_am, R.drawable.back_effect_32_am, R.drawable.back_effect_33_am,
			R.drawable.back_effect_34_am, R.drawable.back_effect_35_am, R.drawable.back_effect_36_am, R.drawable.back_effect_37_am };

	// Editor backgrounds, filters and their thumbnails.
	private final int[] revision_layout_background = { R.id.layout_background_effect_filter1, R.id.layout_background_effect_filter2, R.id.layout_background_effect_filter3,
			R.id.layout_background_effect_filter4, R.id.layout_background_effect_filter5, R.id.layout_background_effect_filter6,
			R.id.layout_background_effect_filter7, R.id.layout_background_effect_filter8, R.id.layout_background_effect_filter9,
			R.id.layout_background_effect_filter10, R.id.layout_background_effect_filter11, R.id.layout_background_effect_filter12,
			R.id.layout_background_effect_filter13, R.id.layout_background_effect_filter14, R.id.layout_background_effect_filter15,
			R.id.layout_background_effect_filter16, R.id.layout_background_effect_filter17, R.id.layout_background_effect_filter18,
			R.id.layout_background_effect_filter19, R.id.layout_background_effect_filter20, R.id.layout_background_effect_filter21,
			R.id.layout_background_effect_filter22, R.id.layout_background_effect_filter23, R.id.layout_background_effect_filter24,
			R.id.layout_background_effect_filter25, R.id.layout_background_effect_filter26, R.id.layout_background_effect_filter27,
			R.id.layout_background_effect_filter28, R.id.layout_background_effect_filter29, R.id.layout_background_effect_filter30,
			R.id.layout_background_effect_filter31, R.id.layout_background_effect_filter32, R.id.layout_background_effect_filter33,
			R.id.layout_background_effect_filter34, R.id.layout_background_effect_filter35, R.id.layout_background_effect_filter36,
			R.id.layout_background_effect_filter37 };
	/**
	 * The editor drawables include 02, so these 37 positions run straight, with position n being
	 * drawable n+1, unlike the camera tables.
	 */
	private final int[] revision_image_background = { R.drawable.back_effect_01, R.drawable.back_effect_02, R.drawable.back_effect_03, R.drawable.back_effect_04, R.drawable.back_effect_05,
			R.drawable.back_effect_06, R.drawable.back_effect_07, R.drawable.back_effect_08, R.drawable.back_effect_09, R.drawable.back_effect_10,
			R.drawable.back_effect_11, R.drawable.back_effect_12, R.drawable.back_effect_13, R.drawable.back_effect_14, R.drawable.back_effect_15,
			R.drawable.back_effect_16, R.drawable.back_effect_17, R.drawable.back_effect_18, R.drawable.back_effect_19, R.drawable.back_effect_20,
			R.drawable.back_effect_21, R.drawable.back_effect_22, R.drawable.back_effect_23, R.drawable.back_effect_24, R.drawable.back_effect_25,
			R.drawable.back_effect_26, R.drawable.back_effect_27, R.drawable.back_effect_28, R.drawable.back_effect_29, R.drawable.back_effect_30,
			R.drawable.back_effect_31, R.drawable.back_effect_32, R.drawable.back_effect_33, R.drawable.back_effect_34, R.drawable.back_effect_35,
			R.drawable.back_effect_36, R.drawable.back_effect_37 };
	/**
	 * Masks for the editor backgrounds, in the same order; a new editor background must be added
	 * to all three editor tables at the same position.
	 */
	private final int[] revision_maskimage_background = { R.drawable.back_effect_01m, R.drawable.back_effect_02m, R.drawable.back_effect_03m, R.drawable.back_effect_04m, R.drawable.back_effect_05m,
			R.drawable.back_effect_06m, R.drawable.back_effect_07m, R.drawable.back_effect_08m, R.drawable.back_effect_09m, R.drawable.back_effect_10m,
			R.drawable.back_effect_11m, R.drawable.back_effect_12m, R.drawable.back_effect_13m, R.drawable.back_effect_14m, R.drawable.back_effect_15m,
			R.drawable.back_effect_16m, R.drawable.back_effect_17m, R.drawable.back_effect_18m, R.drawable.back_effect_19m, R.drawable.back_effect_20m,
			R.drawable.back_effect_21m, R.drawable.back_effect_22m, R.drawable.back_effect_23m, R.drawable.back_effect_24m, R.drawable.back_effect_25m,
			R.drawable.back_effect_26m, R.drawable.back_effect_27m, R.drawable.back_effect_28m, R.drawable.back_effect_29m, R.drawable.back_effect_30m,
			R.drawable.back_effect_31m, R.drawable.back_effect_32m, R.drawable.back_effect_33m, R.drawable.back_effect_34m, R.drawable.back_effect_35m,
			R.drawable.back_effect_36m, R.drawable.back_effect_37m };
	/**
	 * Ten filter slots: this table, the image view ids and the thumbnails are all read with the
	 * same index, from 0 to 9.
	 */
	private final int[] revision_layout_effect = { R.id.rlayout_effect_filter1, R.id.rlayout_effect_filter2, R.id.rlayout_effect_filter3, R.id.rlayout_effect_filter4,
			R.id.rlayout_effect_filter5, R.id.rlayout_effect_filter6, R.id.rlayout_effect_filter7, R.id.rlayout_effect_filter8,
			R.id.rlayout_effect_filter9, R.id.rlayout_effect_filter10 };
	private final int[] revision_image_effect_id = { R.id.revision_img_effect_filter1, R.id.revision_img_effect_filter2, R.id.revision_img_effect_filter3,
			R.id.revision_img_effect_filter4, R.id.revision_img_effect_filter5, R.id.revision_img_effect_filter6,
			R.id.revision_img_effect_filter7, R.id.revision_img_effect_filter8, R.id.revision_img_effect_filter9,
			R.id.revision_img_effect_filter10 };
	private final int[] revision_image_effect_filter = { R.drawable.default_image_a, R.drawable.default_image_2_a,
			R.drawable.default_image_3_a, R.drawable.default_image_4_a, R.drawable.default_image_5_a,
			R.drawable.default_image_6_a, R.drawable.default_image_7_a, R.drawable.default_image_8_a,
			R.drawable.default_image_9_a, R.drawable.default_image_10_a };

	public boolean getHasCamera() {
		return hasCamera;
	}

	public void setHasCamera(boolean hasCamera) {
		this.hasCamera = hasCamera;
	}

	public void SetVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public boolean isBelow_gingerbread() {
		return below_gingerbread;
	}

	public void setBelow_gingerbread(boolean below_gingerbread) {
		this.below_gingerbread = below_gingerbread;
	}

	public boolean getIsKorean() {
		return isKorean;
	}

	public void setIsKorean(boolean isKorean) {
		this.isKorean = isKorean;
	}

	public boolean getGeoTagging() {
		return geoTagging;
	}

	public void setGeoTagging(boolean geoTagging) {
		this.geoTagging = geoTagging;
	}

	public boolean getFlashMode() {
		return flashMode;
	}

	public void setFlashMode(boolean flashMode) {
		this.flashMode = flashMode;
	}

	public boolean getCameraMode() {
		return cameraMode;
	}

	public void setCameraMode(boolean cameraMode) {
		this.cameraMode = cameraMode;
	}

	public boolean getNonSoundMode() {
		return nonSoundMode;
	}

	public void setNonSoundMode(boolean nonSoundMode) {
		this.nonSoundMode = nonSoundMode;
	}

	public void setFacebook(boolean facebook) {
		this.facebook = facebook;
	}

	public void setTwitter(boolean twitter) {
		this.twitter = twitter;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public int getFilterType() {
		return filterType;
	}

	public void setFilterType(int filterType) {
		this.filterType = filterType;
	}

	public int getBackgroundType() {
		return backgroundType;
	}

	public void setBackgroundType(int backgroundType) {
		this.backgroundType = backgroundType;
	}

	public int getRevisionFilterType() {
		return revisionFilterType;
	}

	public void setRevisionFilterType(int revisionFilterType) {
		this.revisionFilterType = revisionFilterType;
	}

	public int getRevisionBackgroundType() {
		return revisionBackgroundType;
	}

	public void setRevisionBackgroundType(int revisionBackgroundType) {
		this.revisionBackgroundType = revisionBackgroundType;
	}

	public void setCameraOrientation(int cameraOrientation) {
		this.cameraOrientation = cameraOrientation;
	}

	public void setSelfMode(boolean selfMode) {
		this.selfMode = selfMode;
	}

	public String getSavedFilePath() {
		return savedFilePath;
	}

	public void setSavedFilePath(String savedFilePath) {
		this.savedFilePath = savedFilePath;
	}

	public Uri getTempUri() {
		return tempUri;
	}

	public void setTempUri(Uri tempUri) {
		this.tempUri = tempUri;
	}

	public Bitmap getBm() {
		return bm;
	}

	public void setBm(Bitmap bm) {
		this.bm = bm;
	}

	public PointF getRealPoint() {
		return realPoint;
	}

	public void setRealPoint(PointF realPoint) {
		this.realPoint = realPoint;
	}

	public KTOpenApiHandler getM_APIHandler() {
		return m_APIHandler;
	}

	public void setM_APIHandler(KTOpenApiHandler m_APIHandler) {
		this.m_APIHandler = m_APIHandler;
	}


	/**
	 * The position written into the next saved picture's EXIF; null, null for none.
	 */
	public void setGps(String latitude, String longitude) {
		// Both values must be non-null for SaveImage to write a position; setting only one leaves
		// the picture without GPS tags.
		this.latitude = latitude;
		this.longitude = longitude;
	}

	// Preference keys, one each.
	public String getSharedPreferencesType() {
		// Each key is a fixed literal under which the preferences are stored; renaming one makes
		// values saved under the old key unreadable by the app.
		return "pref_apply_default";
	}

	public String getSharedPreferencesGeoTagging() {
		return "pref_geotagging";
	}

	public String getSharedPreferencesFlashMode() {
		return "pref_flash";
	}

	public String getSharedPreferencesCameraMode() {
		return "pref_camera_mode";
	}

	public String getSharedPreferencesNonSoundMode() {
		return "pref_non_sound";
	}

	public String getSharedPreferencesFacebook() {
		return "pref_facebook";
	}

	public String getSharedPreferencesTwitter() {
		return "pref_twitter";
	}

	public String getSharedPreferencesFilter() {
		return "pref_filter";
	}

	public String getSharedPreferencesBackground() {
		return "pref_background";
	}

	public String getSharedPreferenceGCMId() {
		return "pref_gcm_id";
	}


	public String getAdmobID() {
		return ADMOB_ID;
	}

	public String getKey() {
		return UCLOUD_KEY;
	}

	public String getSecret() {
		return UCLOUD_SECRET;
	}

	public String getmLogTagName() {
		return LOG_TAG;
	}


	/**
	 * Valid indexes are 0 to 35 for the three camera tables; any other index throws
	 * ArrayIndexOutOfBoundsException, so a background type of -1 must be handled before it reaches
	 * here.
	 */
	public int getCamera_layout_background(int i) {
		return camera_layout_background[i];
	}

	public int getCamera_image_background(int i) {
		return camera_image_background[i];
	}

	public int getCamera_maskimage_background(int i) {
		return camera_maskimage_background[i];
	}

	/**
	 * Valid indexes are 0 to 36 for the three editor background tables.
	 */
	public int getRevision_layout_background(int i) {
		return revision_layout_background[i];
	}

	public int getRevision_image_background(int i) {
		return revision_image_background[i];
	}

	public int getRevision_maskimage_background(int i) {
		return revision_maskimage_background[i];
	}

	/**
	 * Valid indexes are 0 to 9 for the three filter tables.
	 */
	public int getRevision_layout_effect(int i) {
		return revision_layout_effect[i];
	}

	public int getRevision_image_effect_id(int i) {
		return revision_image_effect_id[i];
	}

	public int getRevision_image_effect_filter(int i) {
		return revision_image_effect_filter[i];
	}


	/**
	 * A new ARGB_8888 bitmap of the given size filled with color.
	 */
	public Bitmap getColorType(int color, int width, int height) {
		// createBitmap throws IllegalArgumentException if the width or height is 0 or less.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// eraseColor sets every pixel to the full ARGB value, alpha included, so 0xFF000000 gives
		// opaque black and 0 gives fully transparent pixels.
		bitmap.eraseColor(color);
		return bitmap;
	}

	/**
	 * A new ARGB_8888 copy; never the bitmap handed in, since callers recycle what this returns.
	 */
	public Bitmap JPEGtoRGB888(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// The second argument makes the copy mutable, so a Canvas can draw on it.
		return bitmap.copy(Bitmap.Config.ARGB_8888, true);
	}

	/**
	 * Writes bitmap as a new JPEG in BeautieCamera/ on external storage through the media store, so
	 * that it is listed in the bucket BeautieCamera. A camera picture carries the orientation handed
	 * to setCameraOrientation, rounded to a right angle; a picture from the editor is saved as it is
	 * shown. The position from setGps, if any, goes into the EXIF. The file's path is kept for
	 * getSavedFilePath.
	 */
	public void SaveImage(Bitmap bitmap, boolean fromEditor, Context context, Activity activity) {
		// A null bitmap returns before anything is inserted, and savedFilePath keeps its earlier
		// value.
		if (bitmap == null) {
			return;
		}
		// One timestamp serves both the file name and DATE_TAKEN: a stamp of 12345 gives
		// BeautieCamera_12345.jpg, taken at 12345.
		long stamp = System.currentTimeMillis();
		// Adding 45 before the integer division rounds to the nearest multiple of 90, and % 360
		// folds 360 back to 0. For example, 100 gives 145/90=1, so 90, and 330 gives 375/90=4, so
		// 360 and then 0. Java division truncates toward zero, so -100 gives 0, but -200 gives -1
		// and then -90, which toExifOrientation treats as normal.
		int orientation = fromEditor ? 0 : ((cameraOrientation + 45) / 90 * 90) % 360;
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, SAVE_FOLDER + "_" + stamp + ".jpg");
		values.put(MediaStore.Images.Media.RELATIVE_PATH, SAVE_FOLDER + "/");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_TAKEN, stamp);
		// The rotation is stored only as metadata, here and in EXIF; the pixels themselves are
		// written unrotated.
		values.put(MediaStore.Images.Media.ORIENTATION, orientation);
		ContentResolver resolver = context.getContentResolver();
		try {
			// The insert creates the media store row first. The JPEG is then streamed into it at
			// full quality, and the stream is closed before any EXIF is written.
			Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			OutputStream out = resolver.openOutputStream(uri);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();

			// DATA yields the file-system path, which is needed because the ExifInterface below
			// opens the file by path.
			Cursor cursor = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			cursor.moveToFirst();
			String path = cursor.getString(0);
			cursor.close();

			// saveAttributes rewrites the finished JPEG in place, which is why the pixels had to
			// be complete and the stream closed first.
			ExifInterface exif = new ExifInterface(path);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(toExifOrientation(orientation)));
			if (latitude != null && longitude != null) {
				// The comma is swapped for a dot so that "37,5665" parses like "37.5665"; text
				// that still does not parse throws into the catch below.
				double lat = Double.parseDouble(latitude.replace(',', '.'));
				double lon = Double.parseDouble(longitude.replace(',', '.'));
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifDegrees(lat));
				// EXIF keeps degrees unsigned, so the sign moves into the reference letter: -33.9
				// is written as 33.9 with S.
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifDegrees(lon));
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon < 0 ? "W" : "E");
			}
			exif.saveAttributes();
			// This is reached only after every step above has succeeded.
			savedFilePath = path;
		} catch (Exception e) {
			// Any failure is only logged. If it comes after the insert, the picture stays in the
			// media store, possibly without EXIF, and savedFilePath keeps its earlier value.
			Log.e(LOG_TAG, "Saving the picture failed: " + e);
		}
	}

	/**
	 * Only exactly 90, 180 and 270 map to a rotation; 0 and every other value, including the
	 * negative results SaveImage can produce, map to normal.
	 */
	private static int toExifOrientation(int degrees) {
		switch (degrees) {
		case 90:
			return ExifInterface.ORIENTATION_ROTATE_90;
		case 180:
			return ExifInterface.ORIENTATION_ROTATE_180;
		case 270:
			return ExifInterface.ORIENTATION_ROTATE_270;
		default:
			return ExifInterface.ORIENTATION_NORMAL;
		}
	}

	/**
	 * Degrees as EXIF rationals: 37.5665 becomes "37/1,33/1,59400/1000".
	 */
	private static String toExifDegrees(double value) {
		// The sign is dropped here; the caller writes it as the reference letter instead.
		value = Math.abs(value);
		// Each step keeps the whole part and carries the fraction down by sixty. For example,
		// -122.25 gives 122 degrees, then 0.25*60 = 15 minutes, then 0 seconds, so the result is
		// "122/1,15/1,0/1000".
		int degrees = (int) value;
		value = (value - degrees) * 60;
		int minutes = (int) value;
		// Seconds are rounded to thousandths and written over a denominator of 1000.
		int seconds = (int) Math.round((value - minutes) * 60 * 1000);
		return degrees + "/1," + minutes + "/1," + seconds + "/1000";
	}

	/**
	 * Reports the app's start to the push server.
	 */
	public void AppTracker() {
		// Sends whatever deviceID, version, carrier and country hold at the moment of the call, so
		// their setters must run first.
		report("tracker", "device", deviceID, "version", version, "carrier", carrier, "country", country);
	}

	/**
	 * Reports the device's push registration id and its alarm setting.
	 */
	public void Exec(boolean first, boolean alarm, Context context, String regId) {
		// The two booleans are sent as "1" or "0".
		report("register", "device", deviceID, "regid", regId, "alarm", alarm ? "1" : "0", "first", first ? "1" : "0");
	}

	/**
	 * Reports a push message as received ("r") or clicked ("c").
	 */
	public void SendPns(String id, String type) {
		report("pns", "id", id, "type", type);
	}

	/**
	 * Sends a GET to the push server on a background thread; errors are ignored.
	 */
	private void report(String path, String... params) {
		// The base address is looked up on every call, so a change to the system property takes
		// effect from the next report.
		final StringBuilder url = new StringBuilder(System.getProperty("beautiecam.pushServer", PUSH_SERVER));
		url.append('/').append(path);
		try {
			// params are read as name and value pairs, so report("pns", "id", "7", "type", "c")
			// produces <server>/pns?id=7&type=c. Values are URL-encoded as UTF-8 and a null value
			// is sent empty; names are appended as given.
			for (int i = 0; i < params.length; i += 2) {
				url.append(i == 0 ? '?' : '&').append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
			}
		} catch (Exception e) {
			// encode declares UnsupportedEncodingException, and an odd number of params runs past
			// the end of the array; in either case nothing is sent.
			return;
		}
		// url is final so the Runnable can read it. Each report gets its own thread, and the
		// caller returns at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
					// Connecting and reading each give up after 5 seconds.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					InputStream in = conn.getInputStream();
					// The reply body is read to the end and discarded; only the request itself
					// matters.
					while (in.read() != -1) {
					}
					in.close();
					conn.disconnect();
				} catch (Exception e) {
					// Failures, including an error status raised by getInputStream, are logged at
					// debug level and go no further.
					Log.d(LOG_TAG, "Report failed: " + e);
				}
			}
		}).start();
	}
}
