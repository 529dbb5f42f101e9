/*
 * Runs a camera screen that previews, filters and saves photos. Once OpenCV is loaded, init picks
 * one of two preview views from the stored "viewType" preference, wires every button to m_Click,
 * and starts an orientation listener and a scan of the picture folder. A shot takes one of two
 * routes. In silent mode the current preview frame is grabbed. Otherwise the camera autofocuses
 * and takes a JPEG, which jpegCallback decodes, downsamples and runs through setSaveImage and
 * DrawBackGroundImage. Filter and background choices live in the SharedVariable singleton and in
 * preferences, and the cameraFlag field stops a new capture, the camera switch and the back key
 * while a shot is still being handled.
 */
package com.brilavik.beautiecam.activity;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.brilavik.beautiecam.R;
import com.brilavik.beautiecam.camera.CameraView;
import com.brilavik.beautiecam.camera.CameraViewOther;
import com.brilavik.beautiecam.share.SharedVariable;
import com.brilavik.common.DisplayUtil;

import java.io.File;
import java.io.FilenameFilter;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Deprecation warnings are suppressed for the whole class because it uses android.hardware.Camera,
 * managedQuery and BitmapFactory.Options.inPurgeable.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends BaseActivity implements View.OnTouchListener {

	/**
	 * Runs the delayed preview-view check posted by checkNotCallBackMode; onDestroy removes that
	 * runnable from it.
	 */
	Handler mTimerHandler = new Handler();

	/**
	 * Held in a field so onDestroy can remove it from mTimerHandler before it runs against a
	 * torn-down layout.
	 */
	private Runnable timerRunnable;
	public static final Uri CONTENT_URI = Uri.parse("content://com.brilavik.beautiecam.activity");
	/**
	 * "0" selects CameraView, any other non-empty value selects CameraViewOther, and empty means
	 * no view has reported yet. It is read from and written to the "viewType" preference.
	 */
	private String 				m_ViewType = "";
	/**
	 * At most one of m_cameraView and m_ocameraView is non-null after init, selfCamera or the
	 * delayed check. Capture and preview-restart code branches on whether m_cameraView is null.
	 */
	private CameraView 			m_cameraView = null;
	private CameraViewOther 	m_ocameraView = null;
	private LinearLayout mbaseCameraLayout = null;

	private boolean isSelfMode = false;			//카메라의 셀프모드
	/**
	 * True means the front camera. It is passed to each preview view's constructor and drives the
	 * mirroring of saved frames, background images and masks.
	 */
	private boolean selfMode   = false;			//전면 카메라 사용 여부
	/**
	 * Both shutter halves end their animations, and this flag makes sure only the first end
	 * reveals the controls.
	 */
	private boolean banimate   = false;			//카메라의 아웃,인의 애니메이트 체크

	private ScrollView		  mFilterScrollView = null;				// Scroll Filter
	private ScrollView		  mBackgroundScrollView = null;			// Scroll Background
	private ImageView         imgbtn_takepicture = null; 			// Button Take a Picture
	private ImageView         imgbtn_filter = null; 				// Button Filter
	private ImageView         imgbtn_reset = null; 					// Button Reset
	private ImageView         imgani_top = null;					// Animation Top
	private ImageView         imgani_bottom = null;					// Animation Bottom
	private ImageView         imgbtn_back = null;			// Button Background
	private ImageView         imgbtn_picbox = null;		// Button Picture box

	private RelativeLayout    layout_effect_filter1 = null;		// Button layout Filter1
	private RelativeLayout    layout_effect_filter2 = null;		// Button layout Filter2
	private RelativeLayout    layout_effect_filter3 = null;		// Button layout Filter3
	private RelativeLayout    layout_effect_filter4 = null;		// Button layout Filter4
	private RelativeLayout    layout_effect_filter5 = null;		// Button layout Filter5
	private RelativeLayout    layout_effect_filter6 = null;		// Button layout Filter6
	private RelativeLayout    layout_effect_filter7 = null;		// Button layout Filter7
	private RelativeLayout    layout_effect_filter8 = null;		// Button layout Filter8
	private RelativeLayout    layout_effect_filter9 = null;		// Button layout Filter9
	private RelativeLayout    layout_effect_filter10 = null;	// Button layout Filter10
	
	/**
	 * Indexed by background type 0..35; the index stored in SharedVariable is used directly to
	 * find the button to highlight or clear.
	 */
	private RelativeLayout[]  layout_back_filter;
	
	/**
	 * Filter panel and background panel; setFilterShow and setBackgroundShow keep at most one of
	 * them visible.
	 */
	private RelativeLayout filter_layout;
	private RelativeLayout back_layout;

	/**
	 * Progress overlay shown while a picture is being saved; while it is showing, the thumbnail
	 * tap does not open the editor.
	 */
	private LinearLayout      layout_progress1 = null;			// Progress

	/**
	 * Its client scans SharedVariable's saved file path once connected, then tells sHandler to
	 * hide the progress overlay and re-enable capture.
	 */
	private MediaScannerConnection     msc;

	/**
	 * Connected at the end of init; its client scans the first .jpg in the BeautieCamera folder
	 * and then refreshes the thumbnail.
	 */
	private MediaScannerConnection     mscDirectory;
	private ImageView 		  overlay_image;

	/**
	 * Coordinates formatted with "%f", null until a location is known; copied into
	 * SharedVariable.setGps before a save when geotagging is on.
	 */
	String m_strlatitude;
	String m_strlongitude;

	Location location;
	/**
	 * Kept so the listener can be removed on its first fix, before a new one is registered, and in
	 * onDestroy.
	 */
	MyLocationListener mListener;
	private LocationManager mlocationManager;

    /**
     * Both preview views receive this handler. Message 0 records view type "0" and message 1
     * records "1", but only when no type is stored yet. Either message starts the shutter-opening
     * animation.
     */
    private Handler mHandler = new Handler() {

    	@Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case 0:		// OpenCV
            	// The check keeps a type saved in an earlier run; only the first report in a fresh
            	// install is persisted here.
            	if (m_ViewType == null || m_ViewType.length() <=0)
    			{
            		m_ViewType = "0";
    				mpreference.setString("viewType", m_ViewType); 
    			}
            	animateStart();
                break;
            case 1:		// Default Camera
            	if (m_ViewType == null || m_ViewType.length() <=0)
    			{
            		m_ViewType = "1";
    				mpreference.setString("viewType", m_ViewType); 
    			}
            	animateStart();
                break;
            }
        }
    };

    /**
     * Called from init only when no view type is stored and a CameraView was tried. After 3000 ms
     * the runnable checks whether mHandler has set m_ViewType. If CameraView reported message 0 in
     * time, the type is "0" and is just saved again. If nothing arrived, the CameraView is removed
     * and replaced by a CameraViewOther.
     */
    public void checkNotCallBackMode() {
    	timerRunnable = new Runnable() {
			
			@Override
			public void run() {
				// An empty type here means mHandler received no message during the 3-second wait.
				if (m_ViewType == null || m_ViewType.length() <= 0) {
					if (mbaseCameraLayout != null) {
						// Clearing this reference makes every later capture and preview-restart
						// branch use m_ocameraView instead.
						m_cameraView = null;
						mbaseCameraLayout.removeAllViews();
						m_ocameraView = new CameraViewOther(CameraActivity.this, selfMode, mHandler);
						mbaseCameraLayout.addView(m_ocameraView);
					}
				} else {
					mpreference.setString("viewType", m_ViewType);
				}
			}
		};
		// Delay 시작 start(Runnable, 시간(Mill단위))입니다.
		mTimerHandler.postDelayed(timerRunnable, 3000);
	}

    /**
     * Swaps between the front and back camera by flipping selfMode and rebuilding the preview view
     * with the new flag. It does nothing while a capture is pending (cameraFlag false) or before
     * init has found the layout.
     */
    public void selfCamera() {		// 전면 카메라 사용을 위한 메소드
		if (cameraFlag && mbaseCameraLayout != null) {
			mbaseCameraLayout.removeAllViews();
			if (selfMode) {
				selfMode = false;
			} else {
				selfMode = true;
			}

			// Both references are cleared so only the view created below is left set.
			m_ocameraView = null;
			m_cameraView = null;

			// The stored type picks the view class again; with no type the fallback view
			// CameraViewOther is used.
			if (m_ViewType != null && m_ViewType.length() > 0) {
				if (m_ViewType.equalsIgnoreCase("0")) {
					m_cameraView = new CameraView(CameraActivity.this, selfMode, mHandler);
					mbaseCameraLayout.addView(m_cameraView);
				} else {
					m_ocameraView = new CameraViewOther(CameraActivity.this, selfMode, mHandler);
					mbaseCameraLayout.addView(m_ocameraView);
				}
			} else {
				m_ocameraView = new CameraViewOther(CameraActivity.this, selfMode, mHandler);
				mbaseCameraLayout.addView(m_ocameraView);
			}
		}
	}

    
	static {
		// OpenCV's native libraries are loaded once when the class loads; a failure is only
		// logged, and init still runs from onCreate.
		if (!OpenCVLoader.initDebug()) {
			Log.d("ERROR", "Unable to load OpenCV");
		} else {
			Log.d("SUCCESS", "OpenCV loaded");
		}

	}

	/**
	 * Sets the layout, then calls the loader callback directly with SUCCESS so init runs at once;
	 * init calls setContentView again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);

		// Calling onManagerConnected directly runs init without an OpenCV Manager connection; the
		// native libraries come from the static initDebug call.
		mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);		// Load the OpenCv Library!! 
	}

	@Override
	public void onStart() {
		super.onStart();
		// activityStart here is paired with activityStop in onStop so the analytics session
		// matches the visible lifetime.
		EasyTracker.getInstance(this).activityStart(this); 
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * The back key never reaches super.onKeyDown. It finishes the activity only when cameraFlag is
	 * true, so a press during a capture is dropped.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (cameraFlag) {
				CameraActivity.this.finish();
			}
			bRet = false;
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;
	}

	/**
	 * Releases what init and GetLocation set up: the pending view check, both scanner connections,
	 * the orientation sensor and location updates, then requests a garbage collection.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the 3-second check could still run and add a view after the activity is
		// gone.
		if( mTimerHandler != null ) {
			mTimerHandler.removeCallbacks(timerRunnable);
		}
		
		if( mscDirectory != null ){
			mscDirectory.disconnect();
		}

		if( msc != null ){
			msc.disconnect();
		}
		// The orientation sensor and any pending location request are released with the screen.
		if( orientationListener != null ){
			orientationListener.disable();
		}
		if( mlocationManager != null && mListener != null ){
			mlocationManager.removeUpdates(mListener);
		}
		System.gc();
	}
	
	/**
	 * Each resume re-enables capture and resets the live filter to 0 and the background to -1
	 * (none) in SharedVariable. The values stored in preferences are not changed. Location is
	 * fetched only when geotagging is switched on.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		cameraFlag = true;
		SharedVariable.getInstance().setFilterType(0);
		SharedVariable.getInstance().setBackgroundType(-1);			//back-ground off 초기화
		if (SharedVariable.getInstance().getGeoTagging())
		{
			GetLocation();	
		}
	}

	/**
	 * On SUCCESS it builds the screen through init; any other status goes to BaseLoaderCallback's
	 * default handling.
	 */
	private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
			case LoaderCallbackInterface.SUCCESS: {
				Log.i("cameraview", "OpenCV loaded successfully");
				init();
			}
				break;
			default: {
				super.onManagerConnected(status);
			}
				break;
			}
		}
	};

	/**
	 * Builds the whole screen. It picks and adds the preview view, looks up and wires every
	 * button, prepares the scanners and the orientation listener, and starts the folder scan that
	 * sets the thumbnail. Finally it hides the side controls until the shutter animation reveals
	 * them.
	 */
	public void init() {

		setContentView(R.layout.camera);
		mbaseCameraLayout = (LinearLayout) this.findViewById(R.id.layout_camera);

		m_ViewType = mpreference.getString("viewType");
		
		// Same choice as in selfCamera: "0" means CameraView, any other stored value means
		// CameraViewOther.
		if (m_ViewType != null && m_ViewType.length() > 0) {
			if (m_ViewType.equalsIgnoreCase("0")) {			//OpenCV 모드
				m_cameraView = new CameraView(CameraActivity.this, selfMode, mHandler);
			} else {										//non-OpenCV 모드
				m_ocameraView = new CameraViewOther(CameraActivity.this, selfMode, mHandler);
			}
		} else {
			// With no stored type, CameraView is tried first and checkNotCallBackMode falls back
			// to CameraViewOther if it stays silent for 3 seconds.
			m_cameraView = new CameraView(CameraActivity.this, selfMode, mHandler);
			checkNotCallBackMode();
		}

		// Exactly one of the two views was created above, so exactly one is added.
		if (m_cameraView != null) {
			mbaseCameraLayout.addView(m_cameraView);
		} else {
			mbaseCameraLayout.addView(m_ocameraView);
		}

		// Taps on the preview area go to onTouch, which closes the filter and background panels.
		mbaseCameraLayout.setOnTouchListener(this);

		// Setting the scroll to set its initial position (Filter)
		mFilterScrollView = (ScrollView) findViewById(R.id.scrollview_filter);
		// Posting delays fullScroll until after layout, when the scroll view's child has a size,
		// so the list can start scrolled to its bottom.
		mFilterScrollView.post(new Runnable() {
	        public void run() {
	        	mFilterScrollView.fullScroll(ScrollView.FOCUS_DOWN);
	        }
	    });
		
		// Setting the scroll to set its initial position (Background)
		mBackgroundScrollView = (ScrollView) findViewById(R.id.scrollview_back);
		mBackgroundScrollView.post(new Runnable() {
	        public void run() {
	        	mBackgroundScrollView.fullScroll(ScrollView.FOCUS_DOWN);
	        }
	    });

		imgbtn_takepicture = (ImageView) findViewById(R.id.imgbtn_takepicture);
		imgbtn_filter = (ImageView) findViewById(R.id.imgbtn_filter);
		imgbtn_reset = (ImageView) findViewById(R.id.imgbtn_reset);
		imgbtn_back = (ImageView) findViewById(R.id.imgbtn_background);
		imgbtn_picbox = (ImageView) findViewById(R.id.img_picbox);

		imgbtn_takepicture.setOnClickListener(m_Click);
		imgbtn_filter.setOnClickListener(m_Click);
		imgbtn_reset.setOnClickListener(m_Click);
		imgbtn_back.setOnClickListener(m_Click);
		imgbtn_picbox.setOnClickListener(m_Click);

		imgani_top = (ImageView) findViewById(R.id.imgview_shutter_top);
		imgani_bottom = (ImageView) findViewById(R.id.imgview_shutter_bottom);

		layout_effect_filter1 = (RelativeLayout) findViewById(R.id.layout_effect_filter1);
		layout_effect_filter2 = (RelativeLayout) findViewById(R.id.layout_effect_filter2);
		layout_effect_filter3 = (RelativeLayout) findViewById(R.id.layout_effect_filter3);
		layout_effect_filter4 = (RelativeLayout) findViewById(R.id.layout_effect_filter4);
		layout_effect_filter5 = (RelativeLayout) findViewById(R.id.layout_effect_filter5);
		layout_effect_filter6 = (RelativeLayout) findViewById(R.id.layout_effect_filter6);
		layout_effect_filter7 = (RelativeLayout) findViewById(R.id.layout_effect_filter7);
		layout_effect_filter8 = (RelativeLayout) findViewById(R.id.layout_effect_filter8);
		layout_effect_filter9 = (RelativeLayout) findViewById(R.id.layout_effect_filter9);
		layout_effect_filter10 = (RelativeLayout) findViewById(R.id.layout_effect_filter10);

		filter_layout = (RelativeLayout) findViewById(R.id.rlayout_right_filter);
		back_layout = (RelativeLayout) findViewById(R.id.rlayout_back_filter);

		layout_effect_filter1.setOnClickListener(m_Click);
		layout_effect_filter2.setOnClickListener(m_Click);
		layout_effect_filter3.setOnClickListener(m_Click);
		layout_effect_filter4.setOnClickListener(m_Click);
		layout_effect_filter5.setOnClickListener(m_Click);
		layout_effect_filter6.setOnClickListener(m_Click);
		layout_effect_filter7.setOnClickListener(m_Click);
		layout_effect_filter8.setOnClickListener(m_Click);
		layout_effect_filter9.setOnClickListener(m_Click);
		layout_effect_filter10.setOnClickListener(m_Click);

		// The count 36 must match the tables in SharedVariable that map an index to a view id and
		// to background images.
		layout_back_filter = new RelativeLayout[36];

		for (int i = 0; i < 36; i++) {
			// The view id comes from SharedVariable's table for index i; backgroundButtonSelected
			// searches the same table to map an id back to i.
			layout_back_filter[i] = (RelativeLayout) findViewById(SharedVariable.getInstance().getCamera_layout_background(i));
			layout_back_filter[i].setOnClickListener(m_Click);
		}

		layout_progress1 = (LinearLayout) findViewById(R.id.layout_progress1);
		// Loaded once and reused each time the progress overlay is shown during a save.
		progressAnimation = AnimationUtils.loadLayoutAnimation(CameraActivity.this, R.anim.layout_anim);

		msc = new MediaScannerConnection(CameraActivity.this, mScanClient);
		mscDirectory = new MediaScannerConnection(CameraActivity.this, mScanDirectory);

		// 방향센서 listener 이용하여 phone의 방향을 알아낸다
		orientationListener = new OrientationEventListener(CameraActivity.this) {
			public void onOrientationChanged(int orientation) {
				// orientation => 0~359 까지의 변화되는 값이 들어온다. 
				
				if (orientation != ORIENTATION_UNKNOWN) {			// if the orientation degree is known...
					camera_orientation = orientation;
				}
			}
		};
		orientationListener.enable();

		// The overlay and the progress view are raised above the preview so a captured image and
		// the spinner draw on top.
		overlay_image = (ImageView) findViewById(R.id.overlay_image);
		overlay_image.bringToFront();
		layout_progress1.bringToFront();

		layout_progress1.setVisibility(View.INVISIBLE);			// Progress View를 출력하지 않게.

		// The connection is asynchronous; mScanDirectory's callbacks run later and end by asking
		// sHandler to refresh the thumbnail.
		mscDirectory.connect();

		getLastImagePath();

		// Camera-switch button; setDefaultLayout shows or hides it only when a front camera
		// exists.
		img_cam_turn = (ImageView) findViewById(R.id.img_cam_turn);
		img_cam_turn.bringToFront();			
		img_cam_turn.setOnClickListener(m_Click);

		// true hides the side panel and the camera-switch button; the first shutter animation to
		// finish reveals them again.
		setDefaultLayout(true);

        // MapBuilder.createEvent().build() returns a Map of event fields and values
        // that are set and sent with the hit.
		EasyTracker.getInstance(this).send(MapBuilder
            .createEvent("Click",     		 // Event category (required) 
                         "Camera",   		 // Event action (required)
                         "Camera",  		 // Event label
                        1L)             // Event value
         .build()
     );
	}

	ImageView img_cam_turn;
	private OrientationEventListener orientationListener;
	private LayoutAnimationController progressAnimation;
	/**
	 * true while idle. A shutter tap sets it false, and each way a capture ends sets it back to
	 * true. While it is false the shutter, the camera switch and the back key are ignored.
	 */
	boolean cameraFlag = true;
	/**
	 * Last known device angle, copied into SharedVariable just before an image is saved.
	 */
	private int camera_orientation;												//방향센서 체크를 위한 값

	/**
	 * One listener serves the shutter, panel toggles, reset, the ten filters, the thumbnail and
	 * the camera switch. Any other id is treated as one of the 36 background buttons.
	 */
	View.OnClickListener m_Click = new View.OnClickListener() {			// 다양한 버튼의 클릭 이벤트를 체크한다. 각 case별로 사용되는 메소드들이 약간씩 다르다.
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			
			case R.id.imgbtn_takepicture:		// 카메라의 촬영을 촬영하는 case
				if (cameraFlag) {
					// Cleared first so further taps do nothing until this capture finishes on one
					// of the paths below.
					cameraFlag = false;
					if (m_cameraView != null) {
						if (!SharedVariable.getInstance().getNonSoundMode()) {
							// Frame callbacks are switched off during the shot; jpegCallback
							// switches them back on after autofocusCallback has taken the picture.
							m_cameraView.setCallbackEnable(false);
							m_cameraView.getmCamera().autoFocus(autofocusCallback);				//오토 포커스 후 촬영한다.
							
						} else {
							// Silent route on CameraView: the current preview frame is saved
							// directly, without autofocus or takePicture.
							m_cameraView.setCallbackEnable(false);

							Bitmap rbit = m_cameraView.getTake_PictureBitmap();									//카메라뷰에서 촬영한 비트맵을 가져온다.
							if (selfMode && rbit != null) {
								Matrix matrix = new Matrix();
								// postScale(-1, 1) maps x to -x, and createBitmap shifts the
								// result back into frame, giving a same-size mirror: in a 640-wide
								// frame column 0 lands on column 639.
								matrix.postScale(-1, 1);
								rbit = Bitmap.createBitmap(rbit, 0, 0, rbit.getWidth(), rbit.getHeight(), matrix, true);
							}

							// The location is handed over before SaveImage so the saved file can
							// carry it; with geotagging off the values are cleared.
							if (SharedVariable.getInstance().getGeoTagging()) {
								SharedVariable.getInstance().setGps(m_strlatitude, m_strlongitude);			//geotagging시 사용할 위치 정보 값 공급
							} else {
								SharedVariable.getInstance().setGps(null, null);
							}

							// With no frame yet, capture and the frame callbacks are enabled again.
							if (rbit == null) {
								m_cameraView.setCallbackEnable(true);
								m_cameraView.getmCamera().startPreview();
								cameraFlag = true;
								return;
							}

							try {												// Save Image
								layout_progress1.setVisibility(View.VISIBLE);
								layout_progress1.setLayoutAnimation(progressAnimation);
								layout_progress1.bringToFront();

								SharedVariable.getInstance().setCameraOrientation(camera_orientation);
								// The full-size, already-mirrored frame is saved; the scaled copy
								// below is only the thumbnail.
								SharedVariable.getInstance().SaveImage(rbit, false, CameraActivity.this.getBaseContext(), CameraActivity.this);
								overlay_image.setImageBitmap(rbit);

								// The thumbnail is square: 50 dp in pixels is used
								// for both sides, so the picture's aspect ratio is not kept.
								int size = DisplayUtil.getInstance().PixelFromDP(CameraActivity.this.getBaseContext(), 50);
								rbit = Bitmap.createScaledBitmap(rbit, size, size, true);			//썸네일 크기로 축소
								setImagePicBox(rbit);

								final String str = SharedVariable.getInstance().getSavedFilePath();

								// The scan request lets the gallery and getLastImageID's
								// MediaStore query find the new file.
								sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
										Uri.parse("file://" + str))); 				
								
								layout_progress1.setVisibility(View.INVISIBLE);
								cameraFlag = true;
							} catch (Exception e) {
								layout_progress1.setVisibility(View.INVISIBLE);
								cameraFlag = true;
							}

							// Frame callbacks resume even if saving threw, because the catch above
							// only hides the progress view.
							m_cameraView.setCallbackEnable(true);

							// Flash is set back to off before the preview restarts.
							Camera.Parameters params = m_cameraView.getmCamera().getParameters();
							params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);  
							m_cameraView.getmCamera().setParameters(params);
							m_cameraView.getmCamera().startPreview();
						}
					} else {
						// Same capture choices on CameraViewOther; sound mode goes through
						// autofocus except on front cameras below API 15.
						if (!SharedVariable.getInstance().getNonSoundMode()) {
							m_ocameraView.setCallbackEnable(false);

							if (selfMode) {
								// On API 15 and up the front camera uses autofocus and
								// takePicture; below that a preview frame is used instead.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
									m_ocameraView.getmCamera().autoFocus(autofocusCallback);		//촬영
								} else {
									final Bitmap rbit = m_ocameraView.getTake_PictureBitmap();

									if (SharedVariable.getInstance().getGeoTagging()) {
										SharedVariable.getInstance().setGps(m_strlatitude, m_strlongitude);
									} else {
										SharedVariable.getInstance().setGps(null, null);
									}

									if (rbit == null) {
										m_ocameraView.setCallbackEnable(true);
										m_ocameraView.getmCamera().startPreview();
										cameraFlag = true;
										return;
									}

									try {
										layout_progress1.setVisibility(View.VISIBLE);
										layout_progress1.setLayoutAnimation(progressAnimation);
										layout_progress1.bringToFront();

										Matrix matrix = new Matrix();
										// postScale(1, -1) flips vertically: in a 480-high frame
										// row 0 lands on row 479.
										matrix.postScale(1, -1);

										Bitmap bit = Bitmap.createBitmap(rbit, 0, 0, rbit.getWidth(), rbit.getHeight(), matrix, true);
										SharedVariable.getInstance().setCameraOrientation(camera_orientation);
										SharedVariable.getInstance().SaveImage(bit, false, CameraActivity.this.getBaseContext(), CameraActivity.this);
										overlay_image.setImageBitmap(bit);

										int size = DisplayUtil.getInstance().PixelFromDP(CameraActivity.this.getBaseContext(), 50);
										Bitmap tmp = Bitmap.createScaledBitmap(bit, size, size, true);
										setImagePicBox(tmp);

										final String str = SharedVariable.getInstance().getSavedFilePath();

										sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
												Uri.parse("file://" + str)));

										layout_progress1.setVisibility(View.INVISIBLE);
										cameraFlag = true;
									} catch (Exception e) {
										layout_progress1.setVisibility(View.INVISIBLE);
										cameraFlag = true;
									}

									m_ocameraView.setCallbackEnable(true);

									Camera.Parameters params = m_ocameraView.getmCamera().getParameters();
									params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);  //플래시.
									m_ocameraView.getmCamera().setParameters(params);
									m_ocameraView.getmCamera().startPreview();
								}
							} else {
								// The back camera in sound mode always goes through autofocus and
								// takePicture.
								m_ocameraView.getmCamera().autoFocus(autofocusCallback);
							}
						} 
						else {
							// Silent route on CameraViewOther: the preview frame is saved
							// directly.
							m_ocameraView.setCallbackEnable(false);

							Bitmap rbit = m_ocameraView.getTake_PictureBitmap();

							if (SharedVariable.getInstance().getGeoTagging()) {
								SharedVariable.getInstance().setGps(m_strlatitude, m_strlongitude);
							} else {
								SharedVariable.getInstance().setGps(null, null);
							}

							if (rbit == null) {
								m_ocameraView.setCallbackEnable(true);
								m_ocameraView.getmCamera().startPreview();
								cameraFlag = true;
								return;
							}

							try {
								layout_progress1.setVisibility(View.VISIBLE);
								layout_progress1.setLayoutAnimation(progressAnimation);
								layout_progress1.bringToFront();

								// The mirror axis depends on the API level, matching the
								// front-camera branch above: horizontal on API 15 and up, vertical
								// below.
								if (selfMode) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
										Matrix matrix = new Matrix();
										matrix.postScale(-1, 1);										//mirror horizontally
										rbit = Bitmap.createBitmap(rbit, 0, 0, rbit.getWidth(), rbit.getHeight(), matrix, true);
									} else {
										Matrix matrix = new Matrix();
										matrix.postScale(1, -1);										//mirror vertically
										rbit = Bitmap.createBitmap(rbit, 0, 0, rbit.getWidth(), rbit.getHeight(), matrix, true);
									}
								}

								SharedVariable.getInstance().setCameraOrientation(camera_orientation);
								SharedVariable.getInstance().SaveImage(rbit, false, CameraActivity.this.getBaseContext(), CameraActivity.this);
								overlay_image.setImageBitmap(rbit);

								int size = DisplayUtil.getInstance().PixelFromDP(CameraActivity.this.getBaseContext(), 50);
								rbit = Bitmap.createScaledBitmap(rbit, size, size, true);
								setImagePicBox(rbit);

								final String str = SharedVariable.getInstance().getSavedFilePath();

								sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
										Uri.parse("file://" + str))); 				///////////////!!!!!!!!!!!!Gallery 통해서 해당 Image 보이게 하는 부분!!!!!!!!!!!!!!!
								
								layout_progress1.setVisibility(View.INVISIBLE);
								cameraFlag = true;
							} catch (Exception e) {
								layout_progress1.setVisibility(View.INVISIBLE);
								cameraFlag = true;
							}

							m_ocameraView.setCallbackEnable(true);

							Camera.Parameters params = m_ocameraView.getmCamera().getParameters();
							params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);  //플래시.
							m_ocameraView.getmCamera().setParameters(params);
							m_ocameraView.getmCamera().startPreview();
						}
					}
				}
				break;
			// Toggles the filter panel and closes the background panel.
			case R.id.imgbtn_filter:
				setFilterShow();
				break;
			case R.id.imgbtn_reset:
				// Highlights are cleared while getBackgroundType still holds the old index,
				// because setBackgroundDefaultMode uses that index; setting -1 first would leave
				// the old button highlighted.
				setFilterDefaultMode(); 
				setBackgroundDefaultMode();		//Background filter default
				SharedVariable.getInstance().setBackgroundType(-1);	//이 경우가 Background selected가 없는 경우!!!
				SharedVariable.getInstance().setFilterType(0);

				// The stored values 0 (no filter) and -1 (no background) match the defaults
				// onResume puts into SharedVariable.
				mpreference.setInt(SharedVariable.getInstance().getSharedPreferencesFilter(), 0);
				mpreference.setInt(SharedVariable.getInstance().getSharedPreferencesBackground(), -1);
				break;
			case R.id.imgbtn_background:
				setBackgroundShow();
				break;
			// Each filter button clears every highlight, selects itself and stores its number
			// minus one as the filter type. For example, filter3 stores 2, which setSaveImage
			// handles by adding a solid Color.rgb(30, 30, 0) image.
			case R.id.layout_effect_filter1:
				setFilterDefaultMode(); 
				layout_effect_filter1.setSelected(true);
				SharedVariable.getInstance().setFilterType(0);
				mpreference.setInt(SharedVariable.getInstance().getSharedPreferencesFilter(), 0);
				break;
			case R.id.layout_effect_filter2:
				setFilterDefaultMode(); 
				layout_effect_filter2.setSelected(true);
				SharedVariable.getInstance().setFilterType(1);
				mpreference.setInt(SharedVariable.getInstance().getSharedPreferencesFilter(), 1);
				break;
			case R.id.layout_effect_filter3:
				setFilterDefaultMode(); 
				layout_effect_filter3.setSelected(true);
				SharedVariable.getInstance().setFilterType(2);
				mpreference.setInt(SharedVariable.getInstance().getSharedPreferencesFilter(), 2);
				break;
			case R.id.layout_effect_filter4:
				setFilterDefaultMode(); 
				layout_effect_filter4.setSelected(true);
				SharedVariable.getInstance().setFilterType(3);
				mpreference.setInt(SharedVariable.getInstance().getSharedPreferencesFilter(), 3);
				break;
			case R.id.layout_effect_filter5:
				setFilterDefaultMode(); 
				layout_effect_filter5.setSelected(true);
				SharedVariable.getInstance().setFilterType(4);
				mpreference.setInt(SharedVariable.getInstance().getSharedPreferencesFilter(), 4);
				break;
			case R.id.layout_effect_filter6:
				setFilterDefaultMode(); 
				layout_effect_filter6.setSelected(true);
				SharedVariable.getInstance().setFilterType(5);
				mpreference.setInt(SharedVariable.getInstance().getSharedPreferencesFilter(), 5);
				break;
			case R.id.layout_effect_filter7:
				setFilterDefaultMode(); 
				layout_effect_filter7.setSelected(true);
				SharedVariable.getInstance().setFilterType(6);
				mpreference.setInt(SharedVariable.getInstance().getSharedPreferencesFilter(), 6);
				break;
			case R.id.layout_effect_filter8:
				setFilterDefaultMode(); 
				layout_effect_filter8.setSelected(true);
				SharedVariable.getInstance().setFilterType(7);
				mpreference.setInt(SharedVariable.getInstance().getSharedPreferencesFilter(), 7);
				break;
			case R.id.layout_effect_filter9:
				setFilterDefaultMode(); 
				layout_effect_filter9.setSelected(true);
				SharedVariable.getInstance().setFilterType(8);
				mpreference.setInt(SharedVariable.getInstance().getSharedPreferencesFilter(), 8);
				break;
			case R.id.layout_effect_filter10:
				setFilterDefaultMode(); 
				layout_effect_filter10.setSelected(true);
				SharedVariable.getInstance().setFilterType(9);
				mpreference.setInt(SharedVariable.getInstance().getSharedPreferencesFilter(), 9);
				break;
			case R.id.img_picbox:			// Opens the last saved image in ImageRevisionActivity
				// Ignored while a save is showing progress; getLastImageID returns -1 when the
				// BeautieCamera bucket has no image, and then nothing opens.
				if (!layout_progress1.isShown()) {
					int lastID = getLastImageID();
					if (lastID != -1) {
						// The MediaStore row id is appended to the external images URI so the
						// editor can open that image.
						Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lastID);
						SharedVariable.getInstance().setTempUri(imageUri);
						// startRevision also finishes this activity.
						startRevision();
					}
					
				}
				break;
			case R.id.img_cam_turn:			//카메라 전면촬영 Switch
				selfCamera();
				break;
			default:
				// Ids not matched above are looked up among the 36 background buttons.
				backgroundButtonSelected(v.getId());					// 각 Background Filter별 Case문을 대체하기위해 사용!
				break;
			}
		}
	};

	/**
	 * Takes a view id. It first clears the highlight of the current background, if any, then scans
	 * the 36-entry id table. On a match the index becomes the background type in SharedVariable
	 * and in preferences, and that button is highlighted. For example, a click on the view whose
	 * id is getCamera_layout_background(5) stores 5. An id that matches nothing leaves the old
	 * type stored, but its button is no longer highlighted.
	 */
	public void backgroundButtonSelected(int type)			//background filter 선택시 호출(R.id)
	{
		if(SharedVariable.getInstance().getBackgroundType() != -1)
		{
			layout_back_filter[SharedVariable.getInstance().getBackgroundType()].setSelected(false);
		}
			

		for (int i = 0; i < 36; i++) {
			if (type == SharedVariable.getInstance().getCamera_layout_background(i)) {
				SharedVariable.getInstance().setBackgroundType(i);	
				
				mpreference.setInt(SharedVariable.getInstance().getSharedPreferencesBackground(), i);
				
				layout_back_filter[i].setSelected(true);
				break;
			}
		}
	}

	/**
	 * Null checks let this be called before init has looked up the filter buttons.
	 */
	public void setFilterDefaultMode() {
		if (layout_effect_filter1 != null)
			layout_effect_filter1.setSelected(false);
		if (layout_effect_filter2 != null)
			layout_effect_filter2.setSelected(false);
		if (layout_effect_filter3 != null)
			layout_effect_filter3.setSelected(false);
		if (layout_effect_filter4 != null)
			layout_effect_filter4.setSelected(false);
		if (layout_effect_filter5 != null)
			layout_effect_filter5.setSelected(false);
		if (layout_effect_filter6 != null)
			layout_effect_filter6.setSelected(false);
		if (layout_effect_filter7 != null)
			layout_effect_filter7.setSelected(false);
		if (layout_effect_filter8 != null)
			layout_effect_filter8.setSelected(false);
		if (layout_effect_filter9 != null)
			layout_effect_filter9.setSelected(false);
		if (layout_effect_filter10 != null)
			layout_effect_filter10.setSelected(false);
	}

	/**
	 * Uses the current background type as the array index, so it must run before that type
	 * changes; -1 means nothing to clear.
	 */
	public void setBackgroundDefaultMode() {
		if(SharedVariable.getInstance().getBackgroundType() != -1)
			layout_back_filter[SharedVariable.getInstance().getBackgroundType()].setSelected(false);
	}

	/**
	 * true hides the right-hand control panel and the camera-switch button, false shows them. The
	 * switch button is touched only on API 9 and up when a front camera exists; otherwise it keeps
	 * its layout visibility.
	 */
	public void setDefaultLayout(boolean bcheck) {
		RelativeLayout right_layout = (RelativeLayout) findViewById(R.id.rlayout_right);
		if (bcheck) {
			if (right_layout != null) {
				right_layout.setVisibility(View.INVISIBLE);
			}
		} else {
			if (right_layout != null) {
				right_layout.setVisibility(View.VISIBLE);
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (getFrontCameraId() != -1) 
			{
				if (bcheck) {
					if (img_cam_turn != null) {
						img_cam_turn.setVisibility(View.INVISIBLE);
					}
				} else {
					if (img_cam_turn != null) {
						img_cam_turn.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Checks camera ids from 0 upward and returns the first front-facing one, or -1. With camera 0
	 * facing back and camera 1 facing front it returns 1. Camera.CameraInfo needs API 9, which
	 * setDefaultLayout checks before calling.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	int getFrontCameraId() 				//전방 카메라 기능을 이용하기 위한 메소드
	{
		int frontCameraID = -1;

		Camera.CameraInfo ci = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) 
		{
			Camera.getCameraInfo(i, ci);
			if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				frontCameraID = i;
				break;
			}
		}
		return frontCameraID;
	}

	/**
	 * Null-safe show or hide of the filter panel, used by onTouch to close it.
	 */
	public void setShowFilterLayout(boolean bshow)					//Filter layout 표시 여부 설정
	{
		if (bshow) {
			if (filter_layout != null)
				filter_layout.setVisibility(View.VISIBLE);
		} else {
			if (filter_layout != null)
				filter_layout.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setShowBackgroundLayout(boolean bshow)
	{
		if (bshow) {
			if (back_layout != null)
				back_layout.setVisibility(View.VISIBLE);
		} else {
			if (back_layout != null)
				back_layout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Hides the background panel and clears its button first, so at most one panel is open. It
	 * then toggles the filter panel and keeps the filter button's selected state in step.
	 * back_layout is used without a null check, so init must have run.
	 */
	public void setFilterShow() //Filter만 보이게 설정!
	{
		//다음을 추가하지 않으면 둘다 보이는 경우가 생성된다!!!!
		back_layout.setVisibility(View.INVISIBLE);
		imgbtn_back.setSelected(false);
		
		if (filter_layout != null) 
		{
			if (filter_layout.getVisibility() == View.VISIBLE)
			{
				filter_layout.setVisibility(View.INVISIBLE);
				imgbtn_filter.setSelected(false);
			}
			else
			{
				filter_layout.setVisibility(View.VISIBLE);
				imgbtn_filter.setSelected(true);
			}
		}
	}

	/**
	 * Mirror image of setFilterShow: closes the filter panel, then toggles the background panel
	 * and its button state.
	 */
	public void setBackgroundShow()
	{
		//다음을 추가하지 않으면 둘다 보이는 경우가 생성된다!!!!
		filter_layout.setVisibility(View.INVISIBLE);
		imgbtn_filter.setSelected(false);
		
		if (back_layout != null) 
		{
			if (back_layout.getVisibility() == View.VISIBLE)
			{
				back_layout.setVisibility(View.INVISIBLE);
				imgbtn_back.setSelected(false);
			}
				
			else
			{
				back_layout.setVisibility(View.VISIBLE);
				imgbtn_back.setSelected(true);
			}
		}
	}
	
	/**
	 * Registered only on the preview container. On ACTION_UP both panels close and their buttons
	 * are cleared.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		/* On MotionEvent.ACTION_UP over the camera layout,
		 * hide the filter and background panels.
		 */
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (view == mbaseCameraLayout) {
				setShowFilterLayout(false);
				setShowBackgroundLayout(false);
				imgbtn_filter.setSelected(false);
				imgbtn_back.setSelected(false);
			} 
		}
		
		/* Return true, so that the event is consumed here.
		 */
		return true;
	}

	/**
	 * Runs when autofocus ends, whether or not it succeeded. Flash is set to on only if
	 * SharedVariable's flash mode is on, otherwise off. The picture is then taken, and the saving
	 * happens in jpegCallback.
	 */
	Camera.AutoFocusCallback autofocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			Camera.Parameters params = camera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);  //플래시.
			if (SharedVariable.getInstance().getFlashMode()) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			}

			camera.setParameters(params);
			camera.takePicture(shutterCallback, rawCallback, jpegCallback);
		}
	};

	/**
	 * fillAfter keeps each shutter half in its end position. type 1 animates the top image and any
	 * other value the bottom one, and banimate makes only the first end call
	 * setDefaultLayout(false).
	 */
	private void setAnimation(Animation animation, final int type) {
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				if (!banimate) {
					banimate = true;
					setDefaultLayout(false);
				}
			}

			public void onAnimationRepeat(Animation arg0) {

			}

			public void onAnimationStart(Animation arg0) {

			}
		});
		if (type == 1) {
			imgani_top.startAnimation(animation);
		} else {
			imgani_bottom.startAnimation(animation);
		}
	}

	/**
	 * Opens the shutter. Each half gets a set holding an animation loaded from R.anim.trans_1 or
	 * R.anim.trans_2, and setAnimation starts them on the top and bottom images.
	 */
	public void animateStart() {
		AnimationSet set1 = new AnimationSet(true);

		AlphaAnimation fadeout = new AlphaAnimation(1.0f, 0.0f);
		fadeout.setDuration(2000);
		Animation trans1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.2f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		trans1.setDuration(1500);
		Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.trans_1);
		set1.addAnimation(anim1);
		setAnimation(set1, 1);

		AnimationSet set2 = new AnimationSet(true);
		Animation trans2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.2f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		trans2.setDuration(1500);
		Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.trans_2);
		set2.addAnimation(anim2);
		setAnimation(set2, 2);
	}

	/**
	 * nType 0..9 selects one of the ten filter thumbnails. The view's previous bitmap is recycled
	 * before the new one is set, so that drawable must be a BitmapDrawable. A null bitmap or a
	 * type outside 0..9 changes nothing.
	 */
	public void drawBitmap(Bitmap bitmap, int nType) {
		if (bitmap != null) {
			ImageView imgView = null;
			switch (nType) {
			case 0:
				imgView = (ImageView) findViewById(R.id.img_effect_filter1);
				break;
			case 1:
				imgView = (ImageView) findViewById(R.id.img_effect_filter2);
				break;
			case 2:
				imgView = (ImageView) findViewById(R.id.img_effect_filter3);
				break;
			case 3:
				imgView = (ImageView) findViewById(R.id.img_effect_filter4);
				break;
			case 4:
				imgView = (ImageView) findViewById(R.id.img_effect_filter5);
				break;
			case 5:
				imgView = (ImageView) findViewById(R.id.img_effect_filter6);
				break;
			case 6:
				imgView = (ImageView) findViewById(R.id.img_effect_filter7);
				break;
			case 7:
				imgView = (ImageView) findViewById(R.id.img_effect_filter8);
				break;
			case 8:
				imgView = (ImageView) findViewById(R.id.img_effect_filter9);
				break;
			case 9:
				imgView = (ImageView) findViewById(R.id.img_effect_filter10);
				break;
			}

			if (imgView != null) {
				if (imgView.getDrawable() != null)
					((BitmapDrawable) imgView.getDrawable()).getBitmap().recycle();

				imgView.setImageBitmap(bitmap);
			}
		}
	}
	
	
	/**
	 * On connect it scans SharedVariable's saved path as an image. On completion it disconnects
	 * and posts message 0 so sHandler hides the progress view and re-enables capture.
	 */
	private MediaScannerConnection.MediaScannerConnectionClient mScanClient = new MediaScannerConnection.MediaScannerConnectionClient() {
		public void onMediaScannerConnected() {
			msc.scanFile(SharedVariable.getInstance().getSavedFilePath(), "image/*");
		}

		public void onScanCompleted(String path, Uri uri) {
			msc.disconnect();
			sHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Created on the main thread, so its messages run there. Message 0 ends a save. Message 1
	 * rebuilds the thumbnail from the saved file path.
	 */
	private Handler sHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				layout_progress1.setVisibility(View.INVISIBLE);
				cameraFlag = true;
				break;
			case 1:
				// A file that cannot be decoded gives null, and the thumbnail is then left
				// unchanged.
				Bitmap temp = BitmapFactory.decodeFile(SharedVariable.getInstance().getSavedFilePath());

				if (temp != null) {
					int size = DisplayUtil.getInstance().PixelFromDP(CameraActivity.this.getBaseContext(), 50);
					if (temp != null) {
						// Scaled to a square of 50 dp: at a density of 2 that is 100 by 100
						// pixels, whatever the photo's proportions.
						temp = Bitmap.createScaledBitmap(temp, size, size, true);
						Matrix m = new Matrix();
						// Rotating a square by -90 degrees about its centre keeps it 100 by 100,
						// so the createBitmap below needs no size change.
						m.setRotate(-90, (float) temp.getWidth() / 2, (float) temp.getHeight() / 2);
						temp = Bitmap.createBitmap(temp, 0, 0, size, size, m, true);
						imgbtn_picbox.setImageBitmap(temp);
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Raw data is not used; only the JPEG callback saves anything.
	 */
	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};
	
	/**
	 * Save path for autofocus captures. It hands over the location, decodes the JPEG at a reduced
	 * size, applies the filter and background, saves, updates the overlay and thumbnail, then
	 * restores the camera for the next shot.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

		public void onPictureTaken(byte[] data, Camera camera) {									//여기서 Saving 한다!!!

			if (SharedVariable.getInstance().getGeoTagging()) {
				SharedVariable.getInstance().setGps(m_strlatitude, m_strlongitude);
			} else {
				SharedVariable.getInstance().setGps(null, null);
			}
			
			// With no JPEG bytes only the preview is restarted.
			if (data.length <= 0) 
			{
				if (m_cameraView != null) 
				{
					m_cameraView.getmCamera().startPreview();
				} 
				else 
				{
					m_ocameraView.getmCamera().startPreview();
				}
			} 
			else 
			{

				try 
				{
					layout_progress1.setVisibility(View.VISIBLE);
					layout_progress1.setLayoutAnimation(progressAnimation);
					layout_progress1.bringToFront();

					BitmapFactory.Options opt = new BitmapFactory.Options();

					opt.inDither = true;
					opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
					opt.inPurgeable = true;

					Bitmap bit = null;

					// Both helpers decode only the JPEG header to learn its size before the full
					// decode.
					int nbitWidth = getBitmapOfWidth(data);
					int nbitHeight = getBitmapOfHeight(data);

					// inSampleSize cuts each side by that factor: 2592x1944 takes 4 and decodes to
					// 648x486, 1280x960 takes 2 and gives 640x480, and 800x600 stays at 1.
					if (nbitWidth > 2000 || nbitHeight > 1500) {
						opt.inSampleSize = 4;
					} else if (nbitWidth > 1000 || nbitHeight > 1000) {
						opt.inSampleSize = 2;
					} else {
						opt.inSampleSize = 1;
					}

					bit = BitmapFactory.decodeByteArray(data, 0, data.length, opt);

					if (bit != null) {
						// Applies the selected filter, then the selected background, and returns a
						// new ARGB_8888 bitmap.
						Bitmap rbit = setSaveImage(bit);
						
						// Tells SharedVariable the shot came from the front camera before
						// SaveImage runs; this method only ever sets it to true.
						if(selfMode){
							SharedVariable.getInstance().setSelfMode(true);
						}
						SharedVariable.getInstance().setCameraOrientation(camera_orientation);
						SharedVariable.getInstance().SaveImage(rbit, false, CameraActivity.this.getBaseContext(), CameraActivity.this);

						// The mirroring happens after SaveImage, so only the overlay and thumbnail
						// show the horizontally flipped copy.
						if (selfMode) {
							Matrix matrix = new Matrix();
							matrix.setScale(-1, 1);				 
							matrix.postRotate(0);
							rbit = Bitmap.createBitmap(rbit, 0, 0, rbit.getWidth(), rbit.getHeight(), matrix, true);
						}		//SelfMode에서는 좌우 반전!!!!

						overlay_image.setImageBitmap(rbit);
						//into pixel from Density-Independent_Pixel
						int size = DisplayUtil.getInstance().PixelFromDP(CameraActivity.this.getBaseContext(), 50); 
						rbit = Bitmap.createScaledBitmap(rbit, size, size, true);			//scaling!!!!!
						setImagePicBox(rbit);
					}

					bit.recycle();

					final String str = SharedVariable.getInstance().getSavedFilePath();				//get saving file path 
					
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
							Uri.parse("file://" + str))); 				///////////////!!!!!!!!!!!!Gallery 통해서 해당 Image 보이게 하는 부분!!!!!!!!!!!!!!!

					layout_progress1.setVisibility(View.INVISIBLE);
					cameraFlag = true;
				} catch (Exception e) {
					layout_progress1.setVisibility(View.INVISIBLE);
					cameraFlag = true;
				}

				// takePicture stops the preview, so frame callbacks are re-enabled, flash is set
				// back to off and the preview is started again on whichever view is active.
				if (m_cameraView != null) {
					Camera.Parameters params = m_cameraView.getmCamera().getParameters();
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);  //플래시.
					m_cameraView.setCallbackEnable(true);
					m_cameraView.getmCamera().setParameters(params);
					m_cameraView.getmCamera().startPreview();
				} else {
					Camera.Parameters params = m_ocameraView.getmCamera().getParameters();
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);  //플래시.
					m_ocameraView.setCallbackEnable(true);
					m_ocameraView.getmCamera().setParameters(params);
					m_ocameraView.getmCamera().startPreview();
				}
			}
		}
	};

	/**
	 * Empty; nothing is done at the shutter moment.
	 */
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
			
		}
	};
	
	/**
	 * bitmapToMat gives a 4-channel RGBA Mat, and each filter type ends in DrawBackGroundImage so
	 * the background is applied last. Types 2 to 4 use OpenCV's saturating add: with Color.rgb(30,
	 * 30, 0), a red value of 100 becomes 130 and 240 becomes 255. Unknown types fall to the
	 * unfiltered default.
	 */
	public Bitmap setSaveImage(Bitmap bit) {
		Bitmap rbit = null;

		if (bit != null) {
			switch (SharedVariable.getInstance().getFilterType()) {
			case 0: {
				Mat src = new Mat();
				Utils.bitmapToMat(bit, src); 
				rbit = DrawBackGroundImage(src);				// 기본 카메라 뷰를 이용한다.
				break;
			}
			case 1: {
				Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				// Converting to gray and back to four channels keeps the Mat layout that
				// DrawBackGroundImage and matToBitmap expect.
				Imgproc.cvtColor(src, src, Imgproc.COLOR_RGB2GRAY);		// 컬러 제거
				Imgproc.cvtColor(src, src, Imgproc.COLOR_GRAY2BGRA, 4);

				rbit = DrawBackGroundImage(src);
				break;
			}
			case 2: {
				Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				final Bitmap bmpColor = SharedVariable.getInstance().getColorType(Color.rgb(30, 30, 0),src.cols(), src.rows());
				Mat src2 = new Mat();
				Utils.bitmapToMat(bmpColor, src2);
				Core.add(src2, src, src2);

				rbit = DrawBackGroundImage(src2);
				break;
			}
			case 3: {
				Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				final Bitmap bmpColor = SharedVariable.getInstance().getColorType(Color.rgb(0, 0, 20), src.cols(),src.rows());
				Mat src2 = new Mat();
				Utils.bitmapToMat(bmpColor, src2);
				Core.add(src2, src, src2);

				rbit = DrawBackGroundImage(src2);
				break;
			}
			case 4: {
				Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				final Bitmap bmpColor = SharedVariable.getInstance().getColorType(Color.rgb(20, 0, 0), src.cols(),src.rows());
				Mat src2 = new Mat();
				Utils.bitmapToMat(bmpColor, src2);
				Core.add(src2, src, src2);

				rbit = DrawBackGroundImage(src2);
				break;
			}
			case 5: {
				Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				Imgproc.cvtColor(src, src, Imgproc.COLOR_RGB2GRAY);

				Mat kernel = new Mat();
				// An empty kernel makes OpenCV use a 3x3 rectangle; the gradient (dilation minus
				// erosion) is bright at edges, and the inversion turns it into dark lines on
				// white.
				Imgproc.morphologyEx(src, src, Imgproc.MORPH_GRADIENT, kernel);
				Core.bitwise_not(src, src);
				Imgproc.cvtColor(src, src, Imgproc.COLOR_GRAY2BGRA, 4);

				rbit = DrawBackGroundImage(src);
				break;
			}
			case 6: {
				Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				Mat grayMat = new Mat();
				Imgproc.cvtColor(src, grayMat, Imgproc.COLOR_RGB2GRAY);

				Mat kernel = new Mat();
				Mat scalarMat = new Mat(src.rows(), src.cols(), CvType.CV_8UC4);
				// 150 is added to each colour channel with saturation, so 80 becomes 230 and 120
				// becomes 255; alpha is unchanged because the scalar's fourth value is 0.
				scalarMat.setTo(new Scalar(150, 150, 150));

				Core.add(src, scalarMat, src);
				Imgproc.morphologyEx(grayMat, grayMat, Imgproc.MORPH_GRADIENT, kernel);
				Core.bitwise_not(grayMat, grayMat);
				Imgproc.cvtColor(grayMat, grayMat, Imgproc.COLOR_GRAY2BGRA, 4);
				// ANDing with the inverted gradient darkens the brightened colour image along
				// edges and keeps it elsewhere.
				Core.bitwise_and(grayMat, src, grayMat);

				rbit = DrawBackGroundImage(grayMat);
				break;
			}
			case 7: {  //sketch
				Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				Mat ones = new Mat(src.rows(), src.cols(), CvType.CV_8UC1);
				Mat boosted = new Mat(src.rows(), src.cols(), CvType.CV_8UC1);

				ones.setTo(new Scalar(1.0, 1.0, 1.0, 1.0));
				Mat edgesMat = new Mat();

				Imgproc.cvtColor(src, edgesMat, Imgproc.COLOR_RGB2GRAY);
				// Multiplying by ones scales gray by 2.5 with clipping: 60 becomes 150 and
				// 120 becomes 255.
				Core.multiply(edgesMat, ones, boosted, 2.5);

				Imgproc.GaussianBlur(edgesMat, edgesMat, new Size(7, 7), 0, 0);
				// Adaptive threshold with an 11x11 block and C of 4 makes a pixel 255 when it is
				// above its neighbourhood mean minus 4, and 0 otherwise.
				Imgproc.adaptiveThreshold(edgesMat, edgesMat, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 11, 4);
				
				// The 0/255 mask keeps the boosted gray value where the threshold was white and
				// leaves black lines elsewhere.
				Core.bitwise_and(edgesMat, boosted, edgesMat);
				Imgproc.cvtColor(edgesMat, edgesMat, Imgproc.COLOR_GRAY2BGRA, 4);

				rbit = DrawBackGroundImage(edgesMat);
				break;
			}
			case 8: { //Edge
				Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				Mat dst = new Mat();

				Imgproc.cvtColor(src, dst, Imgproc.COLOR_RGB2GRAY);
				Imgproc.GaussianBlur(dst, dst, new Size(7, 7), 0, 0);
				
				Imgproc.adaptiveThreshold(dst, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 11, 4);
				Imgproc.cvtColor(dst, dst, Imgproc.COLOR_GRAY2BGRA, 4);
				// After conversion the mask is 0 or 255 in every channel, so the AND keeps the
				// original colour where the threshold was white and black elsewhere.
				Core.bitwise_and(dst, src, dst);

				rbit = DrawBackGroundImage(dst);
				break;
			}
			case 9: {  //morphological gradient
				Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				Mat gray = new Mat();
				Mat gradient = new Mat();

				Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGB2GRAY);

				Mat kernel = new Mat();
				Imgproc.morphologyEx(gray, gradient, Imgproc.MORPH_GRADIENT, kernel);
				Imgproc.cvtColor(gradient, gradient, Imgproc.COLOR_GRAY2BGRA, 4);
				
				// Unlike type 5 the gradient is not inverted, giving bright edges on black.
				rbit = DrawBackGroundImage(gradient);
				
				break;
			}
			default: {		// 없는 경우 기존 카메라 뷰
				
				Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				rbit = DrawBackGroundImage(src);
			}
			}
		}
		return rbit;
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * With a background type set, the background image and its mask are loaded, converted by
	 * JPEGtoRGB888 and scaled to the frame size when they differ. The result is frame AND mask
	 * plus background, with saturation. Where the mask is 0 the output equals the background
	 * pixel; where it is 255 the frame pixel is added to the background pixel. With no background,
	 * or a failed load, the frame is converted unchanged.
	 */
	public Bitmap DrawBackGroundImage(Mat src) {
		Bitmap mBitmap = null;
		Bitmap mMask = null;

		if (src != null) 
		{
			int backType = SharedVariable.getInstance().getBackgroundType();
			
			if (backType != -1) 
			{
				mBitmap = getBackGroundBitmap(backType);
				mMask = getBackGroundMaskBitmap(backType);
				
				if (mBitmap != null && mMask != null) 
				{
					mBitmap = SharedVariable.getInstance().JPEGtoRGB888(mBitmap);
					mMask = SharedVariable.getInstance().JPEGtoRGB888(mMask);
					
					if (mBitmap != null && mMask != null) 
					{
						Mat res = new Mat(src.rows(), src.cols(), CvType.CV_8UC4);
						Mat res2 = new Mat(src.rows(), src.cols(), CvType.CV_8UC4);
						
						//if src's size(camera preview Size) got the same size by mMask
						//and Combine with Mat mask in order to remove background
						if (src.cols() == mMask.getWidth() && src.rows() == mMask.getHeight()) {	
							Mat mask = new Mat();
							Utils.bitmapToMat(mMask, mask);
							Core.bitwise_and(src, mask, res);		//intersection 생성
						} 
						else 
						{
							mMask = Bitmap.createScaledBitmap(mMask, src.cols(), src.rows(), true);
							Mat mask = new Mat();
							Utils.bitmapToMat(mMask, mask);
							Core.bitwise_and(src, mask, res);  //Now we have Mat which res's pixel background by black..

						}
						
						//get mBitmap's byte. 만든 intersection에 mBitmap's byte -> by Mat to Mat transform
						if (src.cols() == mBitmap.getWidth() && src.rows() == mBitmap.getHeight()) 
						{
							Mat src2 = new Mat();
							Utils.bitmapToMat(mBitmap, src2);
							Core.add(res, src2, res2);
						} 
						else 
						{
							mBitmap = Bitmap.createScaledBitmap(mBitmap, src.cols(), src.rows(), true);
							Mat src2 = new Mat();
							Utils.bitmapToMat(mBitmap, src2);
							Core.add(res, src2, res2);
						}
						
						// copyTo writes the composite into the caller's Mat, so src itself is
						// changed.
						res2.copyTo(src);
					}
				}
			}
		}

		// src.width() and height() give the frame size, which is also the size of the composite,
		// since both images were scaled to match.
		Bitmap bmp = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(src, bmp);

		if (mBitmap != null) {
			mBitmap.recycle();
		}

		if (mMask != null) {
			mMask.recycle();
		}

		return bmp;
	}
	
	
	/**
	 * Decodes the full-size background image for index type from SharedVariable's resource table;
	 * in selfMode it is mirrored horizontally (postRotate(0) adds no rotation) to match
	 * front-camera frames. -1 gives null.
	 */
	public Bitmap getBackGroundBitmap(int type) {
		Bitmap bit = null;
		
		if (type != -1) {
			bit = BitmapFactory.decodeResource(getResources(), SharedVariable.getInstance().getCamera_image_background(type));
			if (selfMode) 
			{
				Matrix matrix = new Matrix();
				matrix.setScale(-1,1);
				matrix.postRotate(0);
				bit = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), matrix, true);		// 좌우 반전
			}

		}
		return bit;
	}

	/**
	 * Same as getBackGroundBitmap but for the mask resource, mirrored the same way so mask and
	 * background stay aligned.
	 */
	public Bitmap getBackGroundMaskBitmap(int type) {
		Bitmap bit = null;
		if (type != -1) {
			bit = BitmapFactory.decodeResource(getResources(), SharedVariable.getInstance().getCamera_maskimage_background(type));
			if (selfMode) {
				Matrix matrix = new Matrix();
				matrix.setScale(-1, 1);
				matrix.postRotate(0);
				bit = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), matrix, true);
			}

		}

		return bit;
	}

	/**
	 * Recycles the thumbnail's previous bitmap, shows the new one and plays the shrink animations
	 * on the thumbnail and the large overlay; a null bitmap or a missing button leaves everything
	 * as is.
	 */
	public void setImagePicBox(Bitmap bmp) {
		if (bmp != null && imgbtn_picbox != null) {
			if (imgbtn_picbox.getDrawable() != null) {
				((BitmapDrawable) imgbtn_picbox.getDrawable()).getBitmap().recycle();
			}
			
			imgbtn_picbox.setImageBitmap(bmp);
			imgbtn_picbox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_small));
			overlay_image.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_smalldown));
		}
	}

	/**
	 * inJustDecodeBounds reads only the header and allocates no pixels. The result is outWidth,
	 * which BitmapFactory sets to -1 when it cannot decode; an exception leaves 0.
	 */
	public int getBitmapOfWidth(byte[] data) {
		int ret = 0;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inPurgeable = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			ret = options.outWidth;
		} catch (Exception e) {

		}

		return ret;
	}

	/**
	 * Same header-only decode as getBitmapOfWidth, returning outHeight, or 0 on exception.
	 */
	public int getBitmapOfHeight(byte[] data) {
		int ret = 0;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeByteArray(data, 0, data.length, options);

			ret = options.outHeight;
		} catch (Exception e) {

		}

		return ret;
	}
	
	/**
	 * Opens the editor with CLEAR_TOP, SINGLE_TOP and NEW_TASK, then finishes this screen; the
	 * image to open was put into SharedVariable by the caller.
	 */
	private void startRevision()
    {
		Intent intent = new Intent(CameraActivity.this, ImageRevisionActivity.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	    
	    startActivity(intent);
	    
	    CameraActivity.this.finish();
    }
	/**
	 * Used only when GetLocation finds no last known location. The first non-null fix is formatted
	 * with "%f" (six decimals in the default locale, such as 37.566500) and the listener then
	 * removes itself. Each call pushes the current values into SharedVariable, the old ones if the
	 * location was null.
	 */
	private class MyLocationListener implements LocationListener {
		public void onLocationChanged(Location location) {
			if (location != null) {
				m_strlatitude = String.format("%f", location.getLatitude());
				m_strlongitude = String.format("%f", location.getLongitude());

				if (mlocationManager != null && mListener != null) {
					mlocationManager.removeUpdates(mListener);
				}
			}
			SharedVariable.getInstance().setGps(m_strlatitude, m_strlongitude);
		}

		public void onStatusChanged(String s, int status, Bundle bundle) {
		}

		public void onProviderEnabled(String s) {
		}

		public void onProviderDisabled(String s) {
		}
	}
	
	/**
	 * Asks MediaStore for images whose bucket name is "BeautieCamera", with no sort order, and
	 * returns the _ID in column 0 of the last row, or -1 when there are none. The managed cursor
	 * is released and closed here.
	 */
	public int getLastImageID() {						//get the last ID for the picbox
		int ret = -1;
		final String[] IMAGE_PROJECTION = new String[] { MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DISPLAY_NAME, MediaStore.MediaColumns.DATA };
		final String IMAGE_SELECTION = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
		final String[] whereVal = { "BeautieCamera" };

		Cursor mImageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, IMAGE_SELECTION, whereVal,
				null);

		if (mImageCursor != null) 
		{
			if (mImageCursor.getCount() > 0) 
			{
				mImageCursor.moveToLast();
				ret = mImageCursor.getInt(0);
			}

			stopManagingCursor(mImageCursor);
			mImageCursor.close();
		}
		
		return ret;
	}
	
	/**
	 * Same query as getLastImageID but returns the DATA column of the last row, or an empty string
	 * when there is no row or no cursor.
	 */
	public String getLastImagePath() {
		String ret = "";
		final String[] IMAGE_PROJECTION = new String[] { MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DISPLAY_NAME, MediaStore.MediaColumns.DATA };
		final String IMAGE_SELECTION = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
		final String[] whereVal = { "BeautieCamera" };

		Cursor mImageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, IMAGE_SELECTION, whereVal,
				null);

		if (mImageCursor != null) {
			if (mImageCursor.getCount() > 0) {
				mImageCursor.moveToLast();
				int index = mImageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
				ret = mImageCursor.getString(index);
			}

			stopManagingCursor(mImageCursor);
			mImageCursor.close();
		}

		return ret;
	}
	
	/**
	 * On connect it makes sure the BeautieCamera folder exists and scans the first .jpg that
	 * listFiles returns, with the type left for the scanner to work out. If no .jpg is found, no
	 * scan starts and onScanCompleted is not called. On completion the newest MediaStore path, or
	 * the scanned path, becomes SharedVariable's saved path, and message 1 redraws the thumbnail.
	 */
	private MediaScannerConnection.MediaScannerConnectionClient mScanDirectory = new MediaScannerConnection.MediaScannerConnectionClient() {
		public void onMediaScannerConnected() {
			File dir = new File(Environment.getExternalStorageDirectory().toString() + "/" + "BeautieCamera/");

			if (!dir.exists()) {
				dir.mkdir();
			}

			if (dir != null) {
				File[] list = dir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						// Non-empty names pass only if they end in ".jpg"; a null or empty name is
						// accepted.
						if (name != null && !name.equals(""))
							return name.endsWith(".jpg");

						return true;
					}
				});

				if (list != null && list.length > 0 && list[0] != null && !list[0].equals("")) {
					mscDirectory.scanFile(list[0].getAbsolutePath(), null);
				}
			}
		}

		public void onScanCompleted(String path, Uri uri) {
			mscDirectory.disconnect();

			String cal = getLastImagePath();

			if (cal != null && cal.length() > 0) {
				SharedVariable.getInstance().setSavedFilePath(cal);
			} else {
				SharedVariable.getInstance().setSavedFilePath(path);
			}
			sHandler.sendEmptyMessage(1);
		}
	};

	/**
	 * Uses the best enabled provider for coarse, low-power fixes, or the network provider if none
	 * is enabled, and takes its last known location at once. Without one, it registers
	 * MyLocationListener and reads the last known location again, so a fix may arrive now or later
	 * through the listener.
	 */
	public void GetLocation() {
		mlocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		if (mlocationManager != null) {
			Criteria criteria = new Criteria();

			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setSpeedRequired(false);
			criteria.setCostAllowed(true);

			String provider = mlocationManager.getBestProvider(criteria, true);
			Location location;

			if (provider != null) {
				location = mlocationManager.getLastKnownLocation(provider);
			} else {
				provider = LocationManager.NETWORK_PROVIDER;
				location = mlocationManager.getLastKnownLocation(provider);
			}

			if (location != null) {
				m_strlatitude = String.format("%f", location.getLatitude());
				m_strlongitude = String.format("%f", location.getLongitude());
			} else {
				// Any earlier listener is removed first, so repeated resumes keep at most one
				// registration.
				if (mlocationManager != null && mListener != null) {
					mlocationManager.removeUpdates(mListener);
				}

				mListener = new MyLocationListener();
				// A minimum time and distance of 0 deliver every update, and MyLocationListener
				// unregisters after its first non-null fix.
				mlocationManager.requestLocationUpdates(provider, 0, 0, mListener);

				if (provider != null) {
					location = mlocationManager.getLastKnownLocation(provider);
				} else {
					provider = LocationManager.NETWORK_PROVIDER;
					location = mlocationManager.getLastKnownLocation(provider);
				}

				if (location != null) {
					m_strlatitude = String.format("%f", location.getLatitude());
					m_strlongitude = String.format("%f", location.getLongitude());
				}
			}
		}
	}

	/**
	 * Lowercases the path, drops one trailing slash and returns String.hashCode as decimal text,
	 * so "/sdcard/BeautieCamera/" and "/sdcard/beautiecamera" give the same id. The path must be
	 * non-empty, because charAt(length - 1) throws on an empty string.
	 */
	public String getBucketId(String path) {
		String s = path.toLowerCase();
		if (s.charAt(s.length() - 1) == '/')
			s = s.substring(0, s.length() - 1);

		return Integer.toString(s.hashCode());
	}
}
