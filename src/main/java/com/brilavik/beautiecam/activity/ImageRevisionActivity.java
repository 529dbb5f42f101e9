/*
 * Runs a photo editor screen. A picked or handed-over image is decoded, rotated upright and kept
 * as original_bm. revision_bm holds the current edited pixels, and save_bm holds a copy of what is
 * on screen, used for saving or sharing. Edits are built with OpenCV: brightness and contrast
 * always restart from original_bm, while touch or whole-image smoothing changes revision_bm. Each
 * result then passes through setFilterImage and DrawBackGroundImage, which apply the filter and
 * background overlay stored in SharedVariable. A bottom bar switches panels, a five-button fan
 * menu animates open and closed, and finished images go to the gallery, a Twitter screen or a
 * Facebook share dialog.
 */
package com.brilavik.beautiecam.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.brilavik.beautiecam.HomeActivity;
import com.brilavik.beautiecam.R;
import com.brilavik.beautiecam.share.SharedVariable;
import com.brilavik.beautiecam.twitter.TwitterConActivity;
import com.brilavik.common.DisplayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImageRevisionActivity extends BaseActivity implements OnTouchListener{
	
	/**
	 * Request code for the gallery picker; onActivityResult loads the chosen image when this code
	 * comes back.
	 */
	private static final int RESULT_GETIMAGE = 0x0;
	/**
	 * Request code for the settings screen; when it returns, the editor falls back to defaultMode.
	 */
	private static final int RESULT_SETCODE = 0x64;

	/**
	 * Bottom-bar mode last chosen: 0 for none, 1 to 6 as handled in
	 * bottomBarButtonDefaultSelected.
	 */
	private int mRevisionType =0;
	private ImageView imgshow = null;
	private ImageView imgtoggle1 = null;
	private ImageView imgtoggle2 = null;
	private ImageView imgtoggle3 = null;
	private ImageView imgtoggle4 = null;
	private ImageView imgtoggle5 = null;
	private ImageView imgbar1 = null;
	private ImageView imgbar2 = null;
	private ImageView imgbar3 = null;
	private ImageView imgbar4 = null;
	private ImageView imgbar5 = null;
	private ImageView imgbar6 = null;
	private ImageView imgcontent = null;
	private ImageView magicTool =null;

	private RelativeLayout layout_revision_effect = null;
	private RelativeLayout layout_effect_filter =null;
	private RelativeLayout layout_background_effect_filter =null;
	private RelativeLayout rlayout_top =null;

	/**
	 * True while the five fan buttons are open. The animation-end listener of button 1 flips it,
	 * and the main toggle reads it to choose between collapsing and expanding.
	 */
	private boolean bShow = true;
	
	/**
	 * matrix is the live image transform. savedMatrix is its snapshot at the start of a gesture,
	 * and each move is applied against that snapshot. savedMatrix2 is the last matrix accepted by
	 * matrixTuning, restored when zoom passes 20x.
	 */
	private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private Matrix savedMatrix2 = new Matrix();
    private SeekBar seekBar1, seekBar2;
    
    /**
     * Gesture states. SELECT is a fresh touch that may still be a tap, DRAG follows more than 30
     * px of movement, and ZOOM follows a second finger.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int SELECT = 3;
    
    int mode = NONE;
    /**
     * Start of the current gesture and the two-finger midpoint; both are static, so every instance
     * of the screen shares them.
     */
    static PointF start = new PointF();
    static PointF mid = new PointF();
    /**
     * Finger spacing when the second finger landed; the zoom scale is the current spacing divided
     * by this.
     */
    float oldDist = 1f;
    /**
     * Reused holder for the last tap in image coordinates, filled by savePoint.
     */
    private PointF point;
	
    /**
     * These three are static, so every instance shares them, and onDestroy recycles them.
     * original_bm is the upright source, revision_bm holds the edits before filter and background,
     * and save_bm is the displayed result kept for saving.
     */
    private static Bitmap original_bm=null;
    private static Bitmap revision_bm=null;
    private static Bitmap save_bm =null;
    /**
     * Slider state. shadeProgress is seekBar1's progress divided by 10 and brightProgress is
     * seekBar2's raw progress; both are applied only when a slider is released.
     */
    private int shadeProgress=0;
    private int brightProgress=0;
    /**
     * Tile views indexed by the same numbers later stored as background and filter types, so tile
     * i selects type i.
     */
    private RelativeLayout[] rlayout_back_filter;
    private RelativeLayout[] rlayout_effect_filter;
    private ImageView[] image_effect_filter;

    /**
     * Whichever choice dialog is current; its button handlers dismiss it through this field.
     */
    private Dialog dlg;
    /**
     * Connection used after a gallery save to scan the new file; mScanClient drives it.
     */
    private MediaScannerConnection msc;
	private LinearLayout layout_progress;
    private RelativeLayout rlayout_adview;
	private com.mapps.android.view.AdView mezzo_AdView;
	private com.amazon.device.ads.AdLayout adView;
	private AdView admob_AdView;
  	private RelativeLayout rmain;
  	private int displayWidth;
	private int displayHeight;
	private boolean infoFlag =false;
	/**
	 * Debounce timer for touch smoothing; CosmeticTimer replaces it on every tap.
	 */
	private Timer cosmeticTimer = null;
	/**
	 * Taps waiting for touch smoothing. It is static and guarded by synchronized blocks, because
	 * the UI thread adds to it while the timer thread drains it.
	 */
	private static ArrayList<PointF> arr;
	/**
	 * Snapshot of drained taps handed to the cosmeticPoint task.
	 */
	private ArrayList<PointF> temp;
	/**
	 * Created by FaceBookLogin; onActivityResult forwards results to it.
	 */
	private CallbackManager callbackManager;
	/**
	 * Created on the UI thread in onCreate, so setMsg can post toasts from any thread.
	 */
	private Handler mHandler;
	
	static {
		// The editor can be opened before the camera, so it loads the OpenCV natives itself.
		OpenCVLoader.initDebug();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	mHandler = new Handler();
        setContentView(R.layout.revision);
        FacebookSdk.sdkInitialize(getApplicationContext());
		// On API levels above 9 the thread policy permits everything, so disk and network calls on
		// the main thread raise no StrictMode penalty.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
        
    	// Pending-tap list is recreated on each onCreate.
    	arr = new ArrayList<PointF>();
    	
    	// The information overlay hides itself on any click and clears infoFlag, so Information
    	// can show it again.
    	rmain = (RelativeLayout)findViewById(R.id.rlayout_info);
    	rmain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rmain.setVisibility(View.GONE);
				infoFlag = false;
			}
		});
        rlayout_top = (RelativeLayout)findViewById(R.id.rlayout_top);
        
        layout_revision_effect = (RelativeLayout)findViewById(R.id.rlayout_rivision_effect);
    	layout_effect_filter =(RelativeLayout)findViewById(R.id.rlayout_effect_filter);
    	layout_background_effect_filter=(RelativeLayout)findViewById(R.id.rlayout_background_effect_filter);
    	
        imgshow = (ImageView)findViewById(R.id.imgbtn_toogle);
        imgtoggle1 = (ImageView)findViewById(R.id.imgbtn_toogle1);
        imgtoggle2 = (ImageView)findViewById(R.id.imgbtn_toogle2);
        imgtoggle3 = (ImageView)findViewById(R.id.imgbtn_toogle3);
        imgtoggle4 = (ImageView)findViewById(R.id.imgbtn_toogle4);
        imgtoggle5 = (ImageView)findViewById(R.id.imgbtn_toogle5);
        
        imgbar1 = (ImageView)findViewById(R.id.imgbtn_effect1);
        imgbar2 = (ImageView)findViewById(R.id.imgbtn_effect2);
        imgbar3 = (ImageView)findViewById(R.id.imgbtn_effect3);
        imgbar4 = (ImageView)findViewById(R.id.imgbtn_effect4);
        imgbar5 = (ImageView)findViewById(R.id.imgbtn_effect5);
        imgbar6 = (ImageView)findViewById(R.id.imgbtn_effect6);

        seekBar1 = (SeekBar)findViewById(R.id.seekBar1);
        seekBar2 = (SeekBar)findViewById(R.id.seekBar2);
          
        // Background tile ids come from SharedVariable by index; 37 tiles are wired to the shared
        // click handler.
        rlayout_back_filter = new RelativeLayout[37];
        for(int i=0;i<37;i++){
        	rlayout_back_filter[i] = (RelativeLayout)findViewById(SharedVariable.getInstance().getRevision_layout_background(i));
        	rlayout_back_filter[i].setOnClickListener(m_Click);
        }
        
        rlayout_effect_filter = new RelativeLayout[10];
        image_effect_filter = new ImageView[10];
        for(int i=0;i<rlayout_effect_filter.length;i++){
        	rlayout_effect_filter[i] = (RelativeLayout)findViewById(SharedVariable.getInstance().getRevision_layout_effect(i));
        	rlayout_effect_filter[i].setOnClickListener(m_Click);
        	image_effect_filter[i] = (ImageView)findViewById(SharedVariable.getInstance().getRevision_image_effect_id(i));
        	// Each filter thumbnail is rotated 90 degrees about its centre; createBitmap with the
        	// matrix returns the rotated bitmap shown in the tile.
        	BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(SharedVariable.getInstance().getRevision_image_effect_filter(i));
        	Bitmap temp_bm = drawable.getBitmap();
    		Matrix m = new Matrix();
    		m.setRotate(90, (float)temp_bm.getWidth()/2, (float) temp_bm.getHeight()/2);
    		temp_bm = Bitmap.createBitmap(temp_bm, 0, 0, temp_bm.getWidth(), temp_bm.getHeight(), m, true);
        	image_effect_filter[i].setImageBitmap(temp_bm);
        }
        imgcontent = (ImageView)findViewById(R.id.img_content);
        imgshow.setOnClickListener(m_Click);
        imgtoggle1.setOnClickListener(m_Click);
        imgtoggle2.setOnClickListener(m_Click);
        imgtoggle3.setOnClickListener(m_Click);
        imgtoggle4.setOnClickListener(m_Click);
        imgtoggle5.setOnClickListener(m_Click);
        
        imgbar1.setOnClickListener(m_Click);
        imgbar2.setOnClickListener(m_Click);
        imgbar3.setOnClickListener(m_Click);
        imgbar4.setOnClickListener(m_Click);
        imgbar5.setOnClickListener(m_Click);
        imgbar6.setOnClickListener(m_Click);

        seekBar1.setOnSeekBarChangeListener(m_Change);
        seekBar2.setOnSeekBarChangeListener(m_Change);

        point = new PointF();
		rlayout_top.bringToFront();
		magicTool = (ImageView)findViewById(R.id.magic_tool);
		
		DisplayMetrics dis = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dis);
		displayWidth = dis.widthPixels;
		displayHeight = dis.heightPixels;

		layout_progress = (LinearLayout)findViewById(R.id.layout_progress);
        // An image handed over through SharedVariable's temp uri is loaded, and the uri is cleared
        // so a later launch does not reuse it. Otherwise the gallery picker opens, and
        // onActivityResult closes the screen if nothing is picked.
        if(SharedVariable.getInstance().getTempUri()!=null){
        	ImageSet(SharedVariable.getInstance().getTempUri());
        	SharedVariable.getInstance().setTempUri(null);
        }else{
        	Intent intent = new Intent(Intent.ACTION_PICK);
    		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
    		startActivityForResult(intent,RESULT_GETIMAGE);
		}
        
        // Edits start with filter 0, which adds no colour change, and background -1, which means
        // no overlay.
        SharedVariable.getInstance().setRevisionFilterType(0);
        SharedVariable.getInstance().setRevisionBackgroundType(-1);
        // The scanner is created here but only connected after a gallery save.
        msc = new MediaScannerConnection(this, mScanClient);
        
        rlayout_adview = (RelativeLayout)findViewById(R.id.rlayout_adview);
        EasyTracker.getInstance(this).send(MapBuilder
  		      .createEvent("Click",
  		                   "Edit",
  		                   "C_Chroma",
  		                   1l)
  		       .build());
    }
    
    @Override
  	public void onStart() {
  		super.onStart();
  		EasyTracker.getInstance(this).activityStart(this);
  	}
  	
  	@Override
  	public void onStop() {
  		super.onStop();
  		EasyTracker.getInstance(this).activityStop(this);
  	}
  	
    @Override
	protected void onResume() {
		super.onResume();
		// A dialog still shown keeps its reference, since its buttons dismiss it through dlg.
		if(dlg!=null && !dlg.isShowing()) dlg =null;
		// Korean users get the layout's ad view, which the mode methods start and stop.
		if(SharedVariable.getInstance().getIsKorean()){
			mezzo_AdView = (com.mapps.android.view.AdView) findViewById(R.id.ad);
		}else{
			// 1: AdMob, 2: Amazon
			switch(1){
				case 1:{
					// The AdMob banner is only built and loaded when the WebView database instance
					// is available.
					WebViewDatabase webviewDB = WebViewDatabase.getInstance(this);
					if(webviewDB!=null){
						// The banner is added on the first resume only; later resumes load it again.
						if(admob_AdView==null){
							admob_AdView = new AdView(getApplicationContext());
							admob_AdView.setAdSize(AdSize.BANNER);
							admob_AdView.setAdUnitId(SharedVariable.getInstance().getAdmobID());
							RelativeLayout.LayoutParams rParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT );
						    rParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
						    admob_AdView.setLayoutParams(rParam);
							rlayout_adview.addView(admob_AdView);
						}
						AdRequest adRequest = new AdRequest.Builder().build();
						admob_AdView.loadAd(adRequest);
					}
					break;
				}
				case 2:{
					if (adView == null){
						AdRegistration.enableLogging(false);
						AdRegistration.enableTesting(false);
						adView = (AdLayout) findViewById(R.id.ad_view);
						try {
							AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
						} 
						catch (Exception e) {
						}
					}
					AdTargetingOptions adOptions = new AdTargetingOptions();
					adView.loadAd(adOptions);
					break;
				}
			}
		}
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		// The Korean ad view's service is stopped whenever the screen leaves the foreground.
		if(SharedVariable.getInstance().getIsKorean()){
			com.mapps.android.view.AdView ad = (com.mapps.android.view.AdView) findViewById(R.id.ad);
			ad.StopService();
		}
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Because these bitmaps are static, recycling them here also clears them for any other
        // instance of the screen.
        if(original_bm!=null){
        	original_bm.recycle();
        	original_bm=null;
        }
        if(revision_bm!=null){
        	revision_bm.recycle();
        	revision_bm=null;
        }
        
        if(save_bm!=null){
        	save_bm.recycle();
        	save_bm=null;
        }
        // The last smoothing timer's thread would otherwise outlive the screen.
        if(cosmeticTimer!=null){
        	cosmeticTimer.cancel();
        }
        System.gc();
    }
    
    /**
     * Shows the information overlay on top of everything; infoFlag stops repeat calls until the
     * overlay's own click hides it.
     */
    public void Information(){
    	if(!infoFlag){
    		RelativeLayout rmain = (RelativeLayout) findViewById(R.id.rlayout_info);
    		rmain.bringToFront();
    		rmain.setVisibility(View.VISIBLE);
    		infoFlag =true;
    	}
    }
    
    /**
     * Drops all edits. Both working bitmaps are recycled and the sliders go back to 6. revision_bm
     * becomes a fresh copy of original_bm and is drawn, and the filter and background selections
     * are cleared to 0 and -1.
     */
    public void ResetEffect(){
    	if(save_bm!=null){
    		save_bm.recycle();
    		save_bm=null;
    	}
    	if(revision_bm!=null){
    		revision_bm.recycle();
    		revision_bm=null;
    	}
    	 
    	brightProgress=0;
    	shadeProgress =0;
    	// The slider positions are reset in the views, while the stored progress values are zeroed
    	// above.
    	seekBar1.setProgress(6);
		seekBar2.setProgress(6);
    	if(original_bm !=null){
    		// Without an original, revision_bm stays null and drawBitmap below does nothing.
    		revision_bm=original_bm.copy(original_bm.getConfig(), true);
    	}
    	drawBitmap(revision_bm);
    	int variable_type = SharedVariable.getInstance().getRevisionFilterType();
    	rlayout_effect_filter[variable_type].setSelected(false);
    	if(SharedVariable.getInstance().getRevisionBackgroundType() !=-1 ) rlayout_back_filter[SharedVariable.getInstance().getRevisionBackgroundType()].setSelected(false);
    	SharedVariable.getInstance().setRevisionFilterType(0);
    	SharedVariable.getInstance().setRevisionBackgroundType(-1);
    }
    /**
     * Returns to the home screen, clearing activities above it, and closes the editor.
     */
    public void homeActivity(){
    	Intent cameraintent = new Intent(this, HomeActivity.class);
    	cameraintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(cameraintent);
		finish();
    }
    /**
     * Offers camera or gallery in a dialog. The camera path replaces this screen, while the
     * gallery path returns through onActivityResult with RESULT_GETIMAGE.
     */
    public void startCameraActivity(){
    	dlg = new Dialog(this);
    	dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dlg.setContentView(R.layout.dialog_select);
		Button dlg_btn_camera = (Button)dlg.findViewById(R.id.dlg_btn_camera);
		Button dlg_bt_gallery = (Button)dlg.findViewById(R.id.dlg_btn_gallery);
		
		dlg_btn_camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a camera only a warning toast is shown and the editor stays open.
				if(SharedVariable.getInstance().getHasCamera()){
					Intent cameraintent = new Intent(ImageRevisionActivity.this, CameraActivity.class);
					cameraintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(cameraintent);
					dlg.dismiss();
					finish();
				}else{
					Toast toast = Toast.makeText(ImageRevisionActivity.this, getResources().getString(R.string.cam_warn), Toast.LENGTH_LONG);
			        toast.setGravity(Gravity.CENTER, 0, 0);
			        toast.show();
			        dlg.dismiss();
				}
			}
		});
		
		dlg_bt_gallery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
				startActivityForResult(intent,RESULT_GETIMAGE);
				dlg.dismiss();
			}
		});
		dlg.show();
    }
    /**
     * The save toggle opens the sharing dialog.
     */
    public void toggleButtonImageSaved(){
    	saveSNS();
    }
    
    /**
     * Shows the save and share dialog. All three buttons use the save_bm present when the dialog
     * was built.
     */
    public void saveSNS(){
    	dlg = new Dialog(this);
    	dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dlg.setContentView(R.layout.dialog_save);
		Button dlg_btn_facebook = (Button)dlg.findViewById(R.id.dlg_btn_facebook);
		Button dlg_bt_twitter = (Button)dlg.findViewById(R.id.dlg_btn_twitter);
		Button dlg_bt_gallery = (Button)dlg.findViewById(R.id.dlg_btn_gallery);
		
		// Without any edit drawn yet, a copy of the untouched original is what gets shared or
		// saved, so that recycling save_bm later leaves the original intact.
		if(save_bm==null && original_bm!=null) save_bm = original_bm.copy(original_bm.getConfig(), true);
		
		dlg_btn_facebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bitmap is handed to SharedVariable first, so other screens can read it;
				// FaceBookLogin shares it once the profile request succeeds.
				SharedVariable.getInstance().setBm(save_bm);
				if(save_bm != null) FaceBookLogin(save_bm);
				dlg.dismiss();
			}
		});
		
		dlg_bt_twitter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// TwitterConActivity is started without extras, so the bitmap stored just before
				// is how it reaches that screen.
				SharedVariable.getInstance().setBm(save_bm);
				startActivity(new Intent(ImageRevisionActivity.this, TwitterConActivity.class));
				dlg.dismiss();
			}
		});
		
		dlg_bt_gallery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_progress.setVisibility(View.VISIBLE);
				// The progress panel stays up until the media scan of the saved file completes and
				// sHandler hides it.
				SharedVariable.getInstance().SaveImage(save_bm,true,ImageRevisionActivity.this,ImageRevisionActivity.this);
				msc.connect();
				dlg.dismiss();
			}
		});
		dlg.show();
    }
    
    /**
     * Moves the selected state from the previous filter tile to tile type and stores type. It then
     * re-renders revision_bm through setFilterImage, so the new filter and the current background
     * are drawn together.
     */
    public void effectFilterSelected(int type){
		int variable_type = SharedVariable.getInstance().getRevisionFilterType();
		rlayout_effect_filter[variable_type].setSelected(false);
	    SharedVariable.getInstance().setRevisionFilterType(type);
		rlayout_effect_filter[type].setSelected(true);
		if(revision_bm!=null){
			Bitmap bitmap = setFilterImage(revision_bm);
			drawBitmap(bitmap);
		}
    }
    
    /**
     * Matches the clicked view id against the 37 background tiles. The matching index becomes the
     * background type and the image is re-rendered. If no tile matches, the old tile is still
     * deselected but the stored type stays.
     */
    public void SetBackGroundButtonSelected(int type){
    	if(SharedVariable.getInstance().getRevisionBackgroundType() !=-1 ) rlayout_back_filter[SharedVariable.getInstance().getRevisionBackgroundType()].setSelected(false);
		for(int i=0;i<37;i++){
			if(type==rlayout_back_filter[i].getId()){
				rlayout_back_filter[i].setSelected(true);
				SharedVariable.getInstance().setRevisionBackgroundType(i);
		    	if(revision_bm!=null){
		    		Bitmap bitmap = setFilterImage(revision_bm);
		    		drawBitmap(bitmap);
		    	}
		    	break;
			}
		}
    }
    
    /**
     * Deselects the bar and fits the image back to the view. It hides every panel, the magic tool
     * and the ad strip, then opens the panel for nType. With 0 no case matches, so everything
     * stays hidden.
     */
    public void bottomBarButtonDefaultSelected(int nType){
    	mRevisionType = nType;
    	imgbar1.setSelected(false);
    	imgbar2.setSelected(false);
    	imgbar3.setSelected(false);
    	imgbar4.setSelected(false);
    	imgbar5.setSelected(false);
    	imgbar6.setSelected(false);
    	setImageFit(imgcontent);
    	
    	layout_revision_effect.setVisibility(View.GONE);
    	layout_effect_filter.setVisibility(View.GONE);
    	layout_background_effect_filter.setVisibility(View.GONE);
    	magicTool.setVisibility(View.GONE);
    	rlayout_adview.setVisibility(View.GONE);
    	
    	// The Korean ad service is stopped here and started again only by the panels that show the
    	// ad strip.
    	if(SharedVariable.getInstance().getIsKorean()) mezzo_AdView.StopService();
		switch(nType)
		{
		case 1:
		{
			revisionMode();	
		}
			break;
		case 2:
		{
			EasyTracker.getInstance(this).send(MapBuilder
	   		      .createEvent("Click",
	   		                   "Edit",
	   		                   "C_Skin",
	   		                   1l)
	   		       .build());
			backeffectMode();
		}
			break;
		case 3:
		{
			EasyTracker.getInstance(this).send(MapBuilder
	   		      .createEvent("Click",
	   		                   "Edit",
	   		                   "C_Filter",
	   		                   1l)
	   		       .build());
			effectMode();
		}
			break;
		case 4:
		{
			EasyTracker.getInstance(this).send(MapBuilder
	   		      .createEvent("Click",
	   		                   "Edit",
	   		                   "C_Receive",
	   		                   1l)
	   		       .build());
			// The cosFirst preference makes the usage toast appear only the first time touch
			// smoothing is chosen.
			if(!mpreference.getBoolean("cosFirst"))
			{
				Toast toast = Toast.makeText(this, getResources().getString(R.string.cosmetic), Toast.LENGTH_LONG);
		        toast.setGravity(Gravity.CENTER, 0, 0);
		        toast.show();
		        mpreference.setBoolean("cosFirst", true);
			}
			cosmeticMode();
		}
			break;
			
		case 5:
		{
			EasyTracker.getInstance(this).send(MapBuilder
	   		      .createEvent("Click",
	   		                   "Edit",
	   		                   "C_Receive_All",
	   		                   1l)
	   		       .build());
			allCosmeticMode();
		}
			break;
		case 6:
			settingMode();
			break;
		}
    }
    
    /**
     * Shows the shade and brightness sliders together with the ad strip.
     */
    public void revisionMode(){
    	layout_revision_effect.setVisibility(View.VISIBLE);
    	if(SharedVariable.getInstance().getIsKorean()) mezzo_AdView.StartService();
    	rlayout_adview.setVisibility(View.VISIBLE);
    }
    
    /**
     * Runs whole-image smoothing. The visible progress panel doubles as a busy flag, so a second
     * tap while a run is going is ignored.
     */
    public void allCosmeticMode(){
    	if(!layout_progress.isShown()){
    		layout_progress.setVisibility(View.VISIBLE);
    		new Cosmetic().execute();
    	}
    }
    
    /**
     * Shows the magic tool cursor and resets its scroll, so it sits at its layout position until
     * the first tap moves it.
     */
    public void cosmeticMode(){
    	magicTool.setVisibility(View.VISIBLE);
		magicTool.scrollTo(0, 0);
    }
    
    public void effectMode(){
    	layout_effect_filter.setVisibility(View.VISIBLE);
    	if(SharedVariable.getInstance().getIsKorean()) mezzo_AdView.StartService();
    	rlayout_adview.setVisibility(View.VISIBLE);
    }
    
    /**
     * Shows the background tiles together with the ad strip.
     */
    public void backeffectMode(){
    	layout_background_effect_filter.setVisibility(View.VISIBLE);
    	if(SharedVariable.getInstance().getIsKorean()) mezzo_AdView.StartService();
    	rlayout_adview.setVisibility(View.VISIBLE);
    }
    
    /**
     * Opens settings for a result; onActivityResult then calls defaultMode.
     */
    public void settingMode(){
    	Intent intent = new Intent(this,SettingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent,RESULT_SETCODE);
    }
    
    /**
     * Does the same as bottomBarButtonDefaultSelected(0), but leaves the image matrix and the
     * magic tool as they are.
     */
    public void defaultMode(){
    	mRevisionType = 0;
    	imgbar1.setSelected(false);
    	imgbar2.setSelected(false);
    	imgbar3.setSelected(false);
    	imgbar4.setSelected(false);
    	imgbar5.setSelected(false);
    	imgbar6.setSelected(false);
        layout_revision_effect.setVisibility(View.GONE);
        layout_effect_filter.setVisibility(View.GONE);
        layout_background_effect_filter.setVisibility(View.GONE);
        rlayout_adview.setVisibility(View.GONE);
        if(SharedVariable.getInstance().getIsKorean()) mezzo_AdView.StopService();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
			case RESULT_GETIMAGE:{
				// A newly picked image replaces the old one. The panels close, and ResetEffect
				// rebuilds revision_bm and clears the filter and background selections.
				if(data !=null){
		        	Uri imgUri = data.getData();
		        	ImageSet(imgUri);	
		        	defaultMode();
		        	ResetEffect();
				}else{
					// Cancelling the picker closes the editor only when there is no image to edit
					// yet.
					if(original_bm ==null){
						finish();
					}
				}
				break;
			}
			case RESULT_SETCODE:{
				defaultMode();
				break;
			}
		}
    	
    	// Facebook login results arrive here too and must be passed on, or the login callback
    	// never runs.
    	if (callbackManager != null) {
	        callbackManager.onActivityResult(requestCode, resultCode, data);
	    }
    }
    /**
     * Message 0 from the media scan hides the progress panel on the UI thread.
     */
    private Handler sHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 0:{
					layout_progress.setVisibility(View.INVISIBLE);
					break;
				}
			}
		}
    	
    };
	/**
	 * Once connected, it scans the file that SharedVariable last saved, so the image shows up in
	 * the gallery. It then disconnects and signals sHandler to hide the progress panel.
	 */
	private MediaScannerConnectionClient mScanClient = new MediaScannerConnectionClient(){
		@Override
		public void onMediaScannerConnected() {
			msc.scanFile(SharedVariable.getInstance().getSavedFilePath(), "image/*");
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			msc.disconnect();
			sHandler.sendEmptyMessage(0);
		}
    };
    
    /**
     * Starts the spin animation on fan button type and keeps its end state. Only the listener for
     * button 5 acts, and only when bEnd is false: its end starts the collapse through
     * animateStart(true).
     */
    private void setRotateAnimation(Animation animation,int type,boolean bEnd){
    	final boolean isEnd = bEnd;
		final int nType = type;
		animation.setFillAfter(true);
		animation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				if (!isEnd) {
					if (nType == 5) {
						animateStart(true);
					}
				}
			}
		});
		switch (type) {
		case 1:
			imgtoggle1.startAnimation(animation);
			break;
		case 2:
			imgtoggle2.startAnimation(animation);
			break;
		case 3:
			imgtoggle3.startAnimation(animation);
			break;
		case 4:
			imgtoggle4.startAnimation(animation);
			break;
		case 5:
			imgtoggle5.startAnimation(animation);
			break;
		}
    }
    
    /**
     * Starts a fan animation on button type and keeps its end state. Button 1's end flips bShow,
     * and after an opening it also runs a spin with no follow-up. When toggleFlag is false,
     * meaning a collapse, every fan button is hidden and made unclickable once the animation ends.
     */
    private void setAnimation(Animation animation,int type) {
		final int nType = type;
		animation.setFillAfter(true);

		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				if (nType == 1) {
					if(bShow){
						bShow = false;
					}else{
						bShow = true;
						rotateStart(true);
					}
				}
				if(!toggleFlag){
					imgtoggle1.setVisibility(View.GONE);
					imgtoggle2.setVisibility(View.GONE);
					imgtoggle3.setVisibility(View.GONE);
					imgtoggle4.setVisibility(View.GONE);
					imgtoggle5.setVisibility(View.GONE);
					imgtoggle1.setClickable(false);
					imgtoggle2.setClickable(false);
					imgtoggle3.setClickable(false);
					imgtoggle4.setClickable(false);
					imgtoggle5.setClickable(false);
				}
			}
		});
		switch (type) {
		case 1:
			imgtoggle1.startAnimation(animation);
			break;
		case 2:
			imgtoggle2.startAnimation(animation);
			break;
		case 3:
			imgtoggle3.startAnimation(animation);
			break;
		case 4:
			imgtoggle4.startAnimation(animation);
			break;
		case 5:
			imgtoggle5.startAnimation(animation);
			break;
		}
	}
    /**
     * Set by animateStart: true while expanding, false while collapsing. It is read when the fan
     * animations end.
     */
    private boolean toggleFlag;
    
    /**
     * Spins each fan button once around its centre over 300 ms. bend true means no collapse
     * follows.
     */
    public void rotateStart(boolean bend) {
		RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(300);
		// One RotateAnimation object is started on all five buttons.
		setRotateAnimation(rotateAnimation, 1, bend);
		setRotateAnimation(rotateAnimation, 2, bend);
		setRotateAnimation(rotateAnimation, 3, bend);
		setRotateAnimation(rotateAnimation, 4, bend);
		setRotateAnimation(rotateAnimation, 5, bend);
	}
    
    /**
     * Builds the fan animation. With bshow true the buttons collapse: they fade from 1 to 0 over
     * 200 ms while moving outward by fractions of their own size, so button 1 ends 1.8 widths
     * right and 0.1 heights up. With bshow false they first become visible and clickable, then run
     * the reverse back into place. Buttons 1 and 5, and 2 and 4, mirror each other on x, while
     * button 3 moves only vertically.
     */
    public void animateStart(boolean bshow) {
		float ffromyvalue1,ffromyvalue2,ffromyvalue3;
		float ftoyvalue1,ftoyvalue2,ftoyvalue3;
		float ftoxvalue1,ftoxvalue2,ftoxvalue5,ftoxvalue4;
		float ffromxvalue1,ffromxvalue2,ffromxvalue5,ffromxvalue4;
		float fsalpha =0f;
		float fealpha =1f;
		if (bshow) {
			fsalpha =1f;
			fealpha =0f;
			ffromyvalue1 = 0.0f;
			ftoyvalue1 = -0.1f;
			ffromyvalue2 = 0.0f;
			ftoyvalue2 = -0.5f;
			ffromyvalue3 = 0.0f;
			ftoyvalue3 = -0.7f;
			ftoxvalue1 = 0.0f;
			ffromxvalue1 = 1.8f;
			ftoxvalue5 = 0.0f;
			ffromxvalue5 = -1.8f;
			ftoxvalue2 = 0.0f;
			ffromxvalue2 = 0.8f;
			ftoxvalue4 = 0.0f;
			ffromxvalue4 = -0.8f;
			toggleFlag =false;
		} else {
			fsalpha =0f;
			fealpha =1f;
			ffromyvalue1 = -0.1f;
			ftoyvalue1 = 0.0f;
			ffromyvalue2 = -0.5f;
			ftoyvalue2 = 0.0f;
			ffromyvalue3 = -0.7f;
			ftoyvalue3 = 0.0f;
			ftoxvalue1 = 1.8f;
			ffromxvalue1 = 0.0f;
			ftoxvalue5 = -1.8f;
			ffromxvalue5 = 0.0f;
			ftoxvalue2 = 0.8f;
			ffromxvalue2 = 0.0f;
			ftoxvalue4 = -0.8f;
			ffromxvalue4 = 0.0f;
			imgtoggle1.setVisibility(View.VISIBLE);
			imgtoggle2.setVisibility(View.VISIBLE);
			imgtoggle3.setVisibility(View.VISIBLE);
			imgtoggle4.setVisibility(View.VISIBLE);
			imgtoggle5.setVisibility(View.VISIBLE);
			imgtoggle1.setClickable(true);
			imgtoggle2.setClickable(true);
			imgtoggle3.setClickable(true);
			imgtoggle4.setClickable(true);
			imgtoggle5.setClickable(true);
			toggleFlag =true;
		}

		AnimationSet set1 = new AnimationSet(true);
		AnimationSet set2 = new AnimationSet(true);
		AnimationSet set3 = new AnimationSet(true);
		AnimationSet set4 = new AnimationSet(true);
		AnimationSet set5 = new AnimationSet(true);
		
        // One alpha animation is shared by all five sets, so every button fades over the same 200
        // ms.
        AlphaAnimation alpha = new AlphaAnimation( fsalpha, fealpha);
		alpha.setDuration(200);
		
		// The from-x argument takes the ftox value and the to-x argument the ffromx value, so in
		// the collapse case x runs from 0 outward.
		TranslateAnimation translateAnimation1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, ftoxvalue1,
				Animation.RELATIVE_TO_SELF, ffromxvalue1,
				Animation.RELATIVE_TO_SELF, ffromyvalue1,
				Animation.RELATIVE_TO_SELF, ftoyvalue1);
		
		translateAnimation1.setDuration(200);
		set1.addAnimation(alpha);
		set1.addAnimation(translateAnimation1);
		setAnimation(set1, 1);

		TranslateAnimation translateAnimation5 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, ftoxvalue5,
				Animation.RELATIVE_TO_SELF, ffromxvalue5,
				Animation.RELATIVE_TO_SELF, ffromyvalue1,
				Animation.RELATIVE_TO_SELF, ftoyvalue1);
		
		translateAnimation5.setDuration(200);
		set5.addAnimation(alpha);
		set5.addAnimation(translateAnimation5);
		setAnimation(set5, 5);
				
		TranslateAnimation translateAnimation2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, ftoxvalue2,
				Animation.RELATIVE_TO_SELF, ffromxvalue2,
				Animation.RELATIVE_TO_SELF, ffromyvalue2,
				Animation.RELATIVE_TO_SELF, ftoyvalue2);
		
		translateAnimation2.setDuration(200);
		set2.addAnimation(alpha);
		set2.addAnimation(translateAnimation2);
		setAnimation(set2, 2);
				
		TranslateAnimation translateAnimation4 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, ftoxvalue4,
				Animation.RELATIVE_TO_SELF, ffromxvalue4,
				Animation.RELATIVE_TO_SELF, ffromyvalue2,
				Animation.RELATIVE_TO_SELF, ftoyvalue2);
		
		translateAnimation4.setDuration(200);
		set4.addAnimation(alpha);
		set4.addAnimation(translateAnimation4);
		setAnimation(set4, 4);
		
		TranslateAnimation translateAnimation3 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, ffromyvalue3,
				Animation.RELATIVE_TO_SELF, ftoyvalue3);
		
		translateAnimation3.setDuration(200);
		set3.addAnimation(alpha);
		set3.addAnimation(translateAnimation3);
		setAnimation(set3, 3);
	}
    
    /**
     * Sets the main toggle icon from bShow; the worker thread only posts the change back to the UI
     * thread, where the icon is read and set.
     */
    public void changeToggle()
    {
    	Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (bShow) {
							imgshow.setImageResource(R.drawable.effect_top_btn);
						} else{
							imgshow.setImageResource(R.drawable.effect_top_btn_2);
						}
					}
				});
			}
    	});
    	thread.start();
    }
    
    /**
     * Routes every click on the screen. Bottom-bar buttons 1 to 4 act as toggles: if their panel
     * is already shown, mode 0 closes it. Any click not matched by a case is treated as a
     * background tile.
     */
    OnClickListener m_Click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.imgbtn_toogle:
			{
				// With bShow true the buttons spin and then collapse. Otherwise they expand, and
				// setAnimation adds the spin when the expansion ends.
				if(bShow){
					rotateStart(false);
					changeToggle();
				}else{
					changeToggle();
					animateStart(bShow);
				}
				break;
			}
			case R.id.imgbtn_toogle1:
			{
				homeActivity();
				break;
			}
			case R.id.imgbtn_toogle2:
			{
				toggleButtonImageSaved();
				break;
			}
			case R.id.imgbtn_toogle3:
			{
				ResetEffect();
				break;
			}
			case R.id.imgbtn_toogle4:
			{
				startCameraActivity();
				break;
			}
			case R.id.imgbtn_toogle5:
			{
				Information();
				break;
			}
			case R.id.imgbtn_effect1:
			{
				if(layout_revision_effect.isShown()){
					bottomBarButtonDefaultSelected(0);
				}else{
					bottomBarButtonDefaultSelected(1);
					imgbar1.setSelected(true);
				}
				break;
			}
			
			case R.id.imgbtn_effect2:
			{
				if(layout_background_effect_filter.isShown()){
					bottomBarButtonDefaultSelected(0);
				}else{
					bottomBarButtonDefaultSelected(2);
					imgbar2.setSelected(true);
				}
				
				break;
			}
			
			
			case R.id.imgbtn_effect3:
			{
				if(layout_effect_filter.isShown()){
					bottomBarButtonDefaultSelected(0);
				}else{
					bottomBarButtonDefaultSelected(3);
					imgbar3.setSelected(true);
				}
				break;
			}
			
			
			case R.id.imgbtn_effect4:
			{
				// The magic tool's visibility is the open state for touch smoothing, since that
				// mode has no panel.
				if(magicTool.isShown()){
					bottomBarButtonDefaultSelected(0);
				}else{
					bottomBarButtonDefaultSelected(4);
					imgbar4.setSelected(true);
				}
				break;
			}
			
			case R.id.imgbtn_effect5:
			{
				// Whole-image smoothing has no panel, so its bar button is not left selected.
				bottomBarButtonDefaultSelected(5);
				break;
			}
			case R.id.imgbtn_effect6:
			{
				// Settings is launched for a result, so its bar stays selected until defaultMode
				// clears it on return.
				bottomBarButtonDefaultSelected(6);
				imgbar6.setSelected(true);
				break;
			}
			
			case R.id.rlayout_effect_filter1:case R.id.rlayout_effect_filter2:case R.id.rlayout_effect_filter3:case R.id.rlayout_effect_filter4:case R.id.rlayout_effect_filter5:
			case R.id.rlayout_effect_filter6:case R.id.rlayout_effect_filter7:case R.id.rlayout_effect_filter8:case R.id.rlayout_effect_filter9:case R.id.rlayout_effect_filter10:{
				// Maps filter tile ids to indexes 0 to 9 in layout order; these are the filter
				// types read by setFilterImage.
				int nid =0;
				switch(v.getId()){
				case R.id.rlayout_effect_filter1:{
					nid =0;
					break;
				}
				case R.id.rlayout_effect_filter2:{
					nid =1;
					break;
				}
				case R.id.rlayout_effect_filter3:{
					nid =2;
					break;
				}
				case R.id.rlayout_effect_filter4:{
					nid =3;
					break;
				}
				case R.id.rlayout_effect_filter5:{
					nid =4;
					break;
				}
				case R.id.rlayout_effect_filter6:{
					nid =5;
					break;
				}
				case R.id.rlayout_effect_filter7:{
					nid =6;
					break;
				}
				case R.id.rlayout_effect_filter8:{
					nid =7;
					break;
				}
				case R.id.rlayout_effect_filter9:{
					nid =8;
					break;
				}
				case R.id.rlayout_effect_filter10:{
					nid =9;
					break;
				}
				}
				effectFilterSelected(nid);
				break;
			}
			default:{
				SetBackGroundButtonSelected(v.getId());
				break;
			}
			}
		}
	};
	
	 /**
	  * Progress is only stored while sliding. The image is rebuilt from original_bm once the
	  * finger lifts, so one drag costs a single OpenCV pass.
	  */
	 private SeekBar.OnSeekBarChangeListener m_Change  = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			switch(seekBar.getId()){
				case R.id.seekBar1:
				{
					// For example, progress 35 gives a shade of 3, which RevisionShadeBright turns
					// into a 1.3 gain.
					shadeProgress = progress/10;
					break;
				}
				
				case R.id.seekBar2:
				{
					brightProgress = progress;
					break;
				}
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			RevisionShadeBright(shadeProgress, brightProgress);
		}
	 };
	 
    /**
     * Handles touches on the edited image. A touch starts as SELECT; a second finger switches to
     * zoom, and movement beyond 30 px switches to drag. Pan and zoom act only while the magic tool
     * is shown, and a lift that is still SELECT counts as a tap. A tap either queues smoothing at
     * that point or closes the panels.
     */
    @Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
				
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// The matrix is snapshotted so drag and zoom apply to the gesture's starting
				// transform rather than compounding on each move.
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = SELECT;
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// Two fingers closer than 10 px do not start a zoom, so the scale ratio never
				// divides by a tiny distance.
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				// The scale type switches to MATRIX so that setImageMatrix takes effect on the
				// view.
				if(magicTool.isShown()){
					imgcontent.setScaleType(ScaleType.MATRIX);
					if (mode == SELECT) {
						// A touch must move more than 30 px on either axis before it counts as a
						// drag; smaller moves keep it a possible tap.
						if(event.getX()-start.x>30 || event.getX()-start.x<-30 || event.getY()-start.y>30 || event.getY()-start.y<-30) mode = DRAG;
					} else if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 10f) {
							matrix.set(savedMatrix);
							// For example, fingers 200 px apart at the start and 300 px apart now
							// give a scale of 1.5 about the starting midpoint.
							float scale = newDist / oldDist;
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}else if (mode == DRAG) {
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
					}
					// Every move is clamped before display, and the accepted matrix is stored in
					// savedMatrix2.
					matrixTuning(matrix, view);
					view.setImageMatrix(matrix);
				}
				return true;
			case MotionEvent.ACTION_UP:
				// Only a touch that never became a drag or zoom counts as a tap.
				if(mode==SELECT){
					savePoint(event);
					if(magicTool.isShown()){
						// The scroll is half the display minus the tap, so a point at the display
						// centre lands under the finger. For example, on a 1080-wide display a tap
						// at x 300 scrolls by 240. The vertical scroll is also lowered by
						// 86 dp in pixels.
						int x = (int) (-1.0f * event.getX() + (displayWidth * 0.5f));
						int y =(int) (-1.0f * event.getY() + (displayHeight * 0.5f) ); 
						magicTool.scrollTo(x, y-DisplayUtil.getInstance().PixelFromDP(this, 86));
						magicTool.bringToFront();
						// The tap point, in image coordinates from savePoint, is copied so the
						// queued point is an object of its own.
						PointF p = SharedVariable.getInstance().getRealPoint();
						PointF cpoint = new PointF();
						cpoint.set(p.x, p.y);
						// While a smoothing task is running, a tap moves the cursor but is not
						// queued.
						if(!layout_progress.isShown()){
							CosmeticTimer(cpoint);
							try {
								Thread.sleep(500);
							} catch (Exception e) {
							}
						}
					}else{
						// Outside touch smoothing, a tap closes the open panels.
						defaultMode();
					}
				}
			// ACTION_UP has no return of its own and falls through here, so every lift resets the
			// mode to NONE.
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				return true;
			}
			return true;
		}
    
    /**
     * Converts a touch into image coordinates by undoing the translation and scale of savedMatrix,
     * the transform at touch-down. For example, a translation of -200, a scale of 2 and a touch at
     * x 300 give (300 + 200) / 2 = 250. The result is also stored in SharedVariable for onTouch to
     * read.
     */
    public void savePoint(MotionEvent event){
    	float[] value=new float[9];
    	savedMatrix.getValues(value);
    	point.set((event.getX()-value[Matrix.MTRANS_X])/value[Matrix.MSCALE_X],(event.getY()-value[Matrix.MTRANS_Y])/value[Matrix.MSCALE_Y]);
    	SharedVariable.getInstance().setRealPoint(point);
    }
    
	/**
	 * Distance between the first two pointers, used for pinch zoom.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Writes the midpoint of the first two pointers into point, which serves as the zoom centre.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	/**
	 * Clamps a gesture's matrix so the image keeps covering the view and stays within the zoom
	 * limits, then records the accepted result in savedMatrix2. Returns without changes while the
	 * view has no drawable.
	 */
	private void matrixTuning(Matrix matrix, ImageView view) {
		float[] value = new float[9];
		matrix.getValues(value);

		float[] savedValue = new float[9];
		savedMatrix2.getValues(savedValue);

		int width = view.getWidth();
		int height = view.getHeight();

		Drawable d = view.getDrawable();
		if (d == null)
			return;

		int imageWidth = d.getIntrinsicWidth();
		int imageHeight = d.getIntrinsicHeight();

		int scaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		int scaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

		// Translation is kept between the view size minus the scaled size, and 0, so no gap opens
		// at an edge. For example, with a view 1080 wide and the image scaled to 2160, x stays
		// between -1080 and 0.
		if (value[Matrix.MTRANS_X] < (width - scaleWidth))
			value[Matrix.MTRANS_X] = (width - scaleWidth);

		if (value[Matrix.MTRANS_Y] < (height - scaleHeight))
			value[Matrix.MTRANS_Y] = (height - scaleHeight);

		if (value[Matrix.MTRANS_X] > 0)
			value[Matrix.MTRANS_X] = 0;

		if (value[Matrix.MTRANS_Y] > 0)
			value[Matrix.MTRANS_Y] = 0;

		// Past 20x on either axis, the last accepted scale and translation are restored.
		if (value[Matrix.MSCALE_X] > 20 || value[Matrix.MSCALE_Y] > 20) {
			value[Matrix.MSCALE_X] = savedValue[Matrix.MSCALE_X];
			value[Matrix.MSCALE_Y] = savedValue[Matrix.MSCALE_Y];
			value[Matrix.MTRANS_X] = savedValue[Matrix.MTRANS_X];
			value[Matrix.MTRANS_Y] = savedValue[Matrix.MTRANS_Y];
		}

		// An image no larger than the view never shows below view size on either axis. For
		// example, a 540 by 750 image in a 1080 by 1500 view gets at least scale 2 on both axes.
		if (imageWidth <= width && imageHeight <= height) {
			if (value[Matrix.MSCALE_X] < ((float) width / imageWidth))
				value[Matrix.MSCALE_X] = (float) width / imageWidth;

			if (value[Matrix.MSCALE_Y] < ((float) height / imageHeight))
				value[Matrix.MSCALE_Y] = (float) height / imageHeight;

		} else if (scaleWidth < width && scaleHeight < height) {
			value[Matrix.MSCALE_X] = (float) width / imageWidth;
			value[Matrix.MSCALE_Y] = (float) height / imageHeight;

			if (scaleWidth > width) {
				value[Matrix.MSCALE_X] = (float) width / imageWidth;
			}

			if (scaleHeight > height) {
				value[Matrix.MSCALE_Y] = (float) height / imageHeight;
			}

		}

		// Sizes are recomputed after the scale changes, and any axis still smaller than the view
		// is centred on it.
		scaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		scaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

		if (scaleWidth < width) {
			value[Matrix.MTRANS_X] = width / 2.0f - scaleWidth / 2.0f;
		}

		if (scaleHeight < height) {
			value[Matrix.MTRANS_Y] = height / 2.0f - scaleHeight / 2.0f;
		}

		matrix.setValues(value);
		savedMatrix2.set(matrix);
	}
	
	/**
	 * Tunes and applies the matrix, then setImageFit overwrites it with the fit-to-view transform.
	 */
	protected void init(ImageView img) {
		matrixTuning(matrix, img);
		img.setImageMatrix(matrix);
		
		setImageFit(img);
	}
	
    /**
     * Resets the transform so the image fills the view, scaling each axis on its own, so the
     * aspect ratio follows the view. For example, a 720 by 1280 image in a 1080 by 1500 view gets
     * 1.5 by 1.171875. The result is always applied to imgcontent, whichever view is passed.
     */
    public void setImageFit(ImageView img) {

		float[] value = new float[9];
		matrix.getValues(value);
		int width = img.getWidth();
		int height = img.getHeight();
		Drawable d = img.getDrawable();
		if (d == null)
			return;

		int imageWidth = d.getIntrinsicWidth();
		int imageHeight = d.getIntrinsicHeight();
		int oldScaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		int oldScaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);
		
		value[Matrix.MTRANS_X] = 0;
		value[Matrix.MTRANS_Y] = 0;

		value[Matrix.MSCALE_X] = (float) width / imageWidth;
		value[Matrix.MSCALE_Y] = (float) height / imageHeight;
		
		int scaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		int scaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);
	
		// Truncation to int can leave the scaled size a pixel short of the view, which then
		// centres it by half a pixel.
		if (scaleWidth < width) {
			value[Matrix.MTRANS_X] = width / 2.0f - scaleWidth / 2.0f;
		}

		if (scaleHeight < height) {
			value[Matrix.MTRANS_Y] = height / 2.0f - scaleHeight / 2.0f;
		}

		matrix.setValues(value);
		imgcontent.setImageMatrix(matrix);
    }
	
    /**
     * Shows bm only once an image is already set on the view. It then replaces save_bm with a copy
     * of bm, so saving and sharing use exactly what is displayed while bm itself is what the view
     * holds.
     */
    public void drawBitmap(Bitmap bm){
    	if (bm !=null && imgcontent !=null){
    		if(imgcontent.getDrawable()!=null){
    			imgcontent.setImageBitmap(bm);
    			if(save_bm!=null){
    				save_bm.recycle();
    				save_bm=null;
    			}
    			save_bm = bm.copy(bm.getConfig(), true);
    		}
    	}
    }
    /**
     * Rebuilds the adjusted image from original_bm each time, so slider changes never stack. Every
     * channel is multiplied by 1 + 0.1 × npos, with npos below 1 counted as 1, and then brightness
     * is added, both saturating at 255. For example, npos 3 and brightness 20 turn a value of 100
     * into 150.
     */
    public void RevisionShadeBright(int npos, int brightness) {
		if (original_bm != null) {

			double scale ;
			if (npos <= 0) npos =1;
			scale = 1.0 + (0.1*npos);
			Bitmap bit = SharedVariable.getInstance().JPEGtoRGB888(original_bm);
			Mat src = new Mat();
			Utils.bitmapToMat(bit, src);
			Mat temp = new Mat(src.rows(),src.cols(),CvType.CV_8UC4);
			Mat dst = new Mat(src.rows(),src.cols(),CvType.CV_8UC4);
			// A matrix of ones lets Core.multiply apply the scale factor alone to every channel.
			temp.setTo(new Scalar(1,1,1,1));
			Core.multiply(src, temp, dst, scale);
			Mat dst2 = new Mat(src.rows(),src.cols(),CvType.CV_8UC4);
			Mat temp2 = new Mat(src.rows(),src.cols(),CvType.CV_8UC4);
			temp2.setTo(new Scalar(brightness,brightness,brightness,brightness));
			
			Core.add(dst, temp2, dst2);
			Bitmap bmp=Bitmap.createBitmap(dst2.width(), dst2.height(), Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(dst2, bmp);
			// The unfiltered result becomes revision_bm; the filter and background are then
			// applied only to the displayed copy.
			revision_bm = bmp;
			bmp = setFilterImage(bmp);
			drawBitmap(bmp);
			bit.recycle();
		}
	}
    
    /**
     * Applies the stored filter type to bit and passes the result to DrawBackGroundImage for the
     * background overlay. Returns null when bit is null, and type 0 adds no filter at all.
     */
    public Bitmap setFilterImage(Bitmap bit)
    {
    	Bitmap rbit=null;
    	if(bit!=null){
	    	switch(SharedVariable.getInstance().getRevisionFilterType()){
	    	case 0:
	    	{
		    	bit = SharedVariable.getInstance().JPEGtoRGB888(bit);
		    	Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				rbit = DrawBackGroundImage(src);
				break;
	    	}
	    	case 1:
	    	{
	    		bit = SharedVariable.getInstance().JPEGtoRGB888(bit);
		    	Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				
				// The grey image is turned back into four channels so DrawBackGroundImage can
				// combine it with four-channel masks and backgrounds.
				Imgproc.cvtColor(src, src, Imgproc.COLOR_RGB2GRAY);
				Imgproc.cvtColor(src, src, Imgproc.COLOR_GRAY2BGRA,4);
				rbit = DrawBackGroundImage(src);
				break;
	    	}

	    	case 2:
	    	{
	    		bit = SharedVariable.getInstance().JPEGtoRGB888(bit);
		    	Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				// Adds, pixel by pixel with saturation at 255, the bitmap that SharedVariable's
				// getColorType builds from rgb(30, 30, 0) at the image's size.
				Bitmap bmpColor = SharedVariable.getInstance().getColorType(Color.rgb(30, 30, 0), src.cols(), src.rows());	
				Mat src2 = new Mat();
				Utils.bitmapToMat(bmpColor, src2);
				Core.add(src2, src, src2);
				rbit = DrawBackGroundImage(src2);
				break;
	    	}
	    	
	    	case 3:
	    	{
	    		bit = SharedVariable.getInstance().JPEGtoRGB888(bit);
		    	Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				// Same as type 2, using the bitmap built from rgb(0, 0, 20).
				Bitmap bmpColor = SharedVariable.getInstance().getColorType(Color.rgb(0, 0, 20), src.cols(), src.rows());
				Mat src2 = new Mat();
				Utils.bitmapToMat(bmpColor, src2);
				Core.add(src2, src, src2);
				rbit = DrawBackGroundImage(src2);
				break;
	    	}
	    	
	    	case 4:
	    	{
	    		bit = SharedVariable.getInstance().JPEGtoRGB888(bit);
		    	Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				// Same as type 2, using the bitmap built from rgb(20, 0, 0).
				Bitmap bmpColor = SharedVariable.getInstance().getColorType(Color.rgb(20, 0, 0), src.cols(), src.rows());
				Mat src2 = new Mat();
				Utils.bitmapToMat(bmpColor, src2);
				Core.add(src2, src, src2);
				rbit = DrawBackGroundImage(src2);
				break;
	    	}
	    	
	    	case 5:{
	    		bit = SharedVariable.getInstance().JPEGtoRGB888(bit);
		    	Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				Imgproc.cvtColor(src, src, Imgproc.COLOR_RGB2GRAY);
				Mat kernel = new Mat();
				// The morphological gradient makes edges bright; inverting it gives dark lines on
				// white.
				Imgproc.morphologyEx(src, src, Imgproc.MORPH_GRADIENT, kernel);
				Core.bitwise_not(src, src);
				Imgproc.cvtColor(src, src, Imgproc.COLOR_GRAY2BGRA,4);
				rbit = DrawBackGroundImage(src);
				break;
	    	}
	    	
	    	case 6:{
	    		bit = SharedVariable.getInstance().JPEGtoRGB888(bit);
	    		Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				
				Mat gray = new Mat();
				Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGB2GRAY);
				
				Mat kernel = new Mat();
				Mat temp = new Mat(src.rows(),src.cols(),CvType.CV_8UC4);
				// Adds 150 to the first three channels to wash the colour out; the inverted edge
				// lines are then ANDed onto it.
				temp.setTo(new Scalar(150,150,150));
				Core.add(src, temp, src);
				Imgproc.morphologyEx(gray, gray, Imgproc.MORPH_GRADIENT, kernel);
				Core.bitwise_not(gray, gray);
				Imgproc.cvtColor(gray, gray, Imgproc.COLOR_GRAY2BGRA,4);
				Core.bitwise_and(gray, src, gray);
				rbit = DrawBackGroundImage(gray);
				break;
	    	}
	    	case 7:{
	    		bit = SharedVariable.getInstance().JPEGtoRGB888(bit);
	    		Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				
				Mat temp = new Mat(src.rows(),src.cols(),CvType.CV_8UC1);
				Mat temp2 = new Mat(src.rows(),src.cols(),CvType.CV_8UC1);
				temp.setTo(new Scalar(1,1,1,1));
	    		
				Mat dst = new Mat();
				Imgproc.cvtColor(src, dst, Imgproc.COLOR_RGB2GRAY);
				
				// temp2 is the grey image times 2.5 with saturation, so 80 becomes 200 and
				// anything above 102 becomes 255.
				Core.multiply(dst, temp,temp2, 2.5);
				
				Imgproc.GaussianBlur(dst, dst, new Size(7, 7),0,0);
				// A blur, then a mean adaptive threshold over 11 by 11 blocks with offset 4, turns
				// the image into black lines on white. ANDing with temp2 keeps the brightened grey
				// tones where the threshold is white.
				Imgproc.adaptiveThreshold(dst, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 11, 4);
				Core.bitwise_and(dst, temp2, dst);
				Imgproc.cvtColor(dst, dst, Imgproc.COLOR_GRAY2BGRA,4);
				rbit = DrawBackGroundImage(dst);
				break;
	    	}
	    	
	    	case 8:{
	    		bit = SharedVariable.getInstance().JPEGtoRGB888(bit);
	    		Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				Mat dst = new Mat();
				Imgproc.cvtColor(src, dst, Imgproc.COLOR_RGB2GRAY);
				Imgproc.GaussianBlur(dst, dst, new Size(7, 7),0,0);
				// Same line mask as type 7, but ANDed with the colour image.
				Imgproc.adaptiveThreshold(dst, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 11, 4);
				Imgproc.cvtColor(dst, dst, Imgproc.COLOR_GRAY2BGRA,4);
				Core.bitwise_and(dst, src, dst);
				rbit = DrawBackGroundImage(dst);
				break;
	    	}
	    	case 9:{
	    		bit = SharedVariable.getInstance().JPEGtoRGB888(bit);
	    		Mat src = new Mat();
				Utils.bitmapToMat(bit, src);
				Mat kernel = new Mat();
				Mat dst = new Mat();
				Imgproc.cvtColor(src, dst, Imgproc.COLOR_RGB2GRAY);
				// Edge gradient without inversion, which gives light edges on black.
				Imgproc.morphologyEx(dst, dst, Imgproc.MORPH_GRADIENT, kernel);
				Imgproc.cvtColor(dst, dst, Imgproc.COLOR_GRAY2BGRA,4);
				rbit = DrawBackGroundImage(dst);
				break;
	    	}
	    	}
	    	bit.recycle();
    	}
    	return rbit;
    }

    /**
     * Combines src with the selected background, if any, and returns it as an ARGB_8888 bitmap.
     * With type -1 or a missing resource, src is converted unchanged; an empty src returns null.
     */
    public Bitmap DrawBackGroundImage(Mat src){
    	
    	Bitmap mBitmap =null;
    	Bitmap mMask =null;
        if(src !=null)
        {
        	int nBack_Type = SharedVariable.getInstance().getRevisionBackgroundType();
    		if(nBack_Type !=-1){
    			mBitmap = getBackGroundBitmap(nBack_Type);
    			mMask = getBackGroundMaskBitmap(nBack_Type);
    			if(mBitmap !=null && mMask !=null)
    			{
    				mBitmap = SharedVariable.getInstance().JPEGtoRGB888(mBitmap);
    				mMask = SharedVariable.getInstance().JPEGtoRGB888(mMask);
    				
    				if(mBitmap !=null && mMask!=null){
        				Mat res = new Mat(src.rows(),src.cols(),CvType.CV_8UC4);
        				Mat res2 = new Mat(src.rows(),src.cols(),CvType.CV_8UC4);
        				
        				// The mask is scaled to src's size when needed, and ANDing src with it
        				// keeps the photo only where the mask is set.
        				if(src.cols() == mMask.getWidth() && src.rows()== mMask.getHeight()){
        					Mat mask = new Mat();
        					Utils.bitmapToMat(mMask, mask);
        			    	Core.bitwise_and(src,mask,res);
        				}else{
        					mMask = Bitmap.createScaledBitmap(mMask, src.cols(), src.rows(), true);
        					Mat mask = new Mat();
        					Utils.bitmapToMat(mMask, mask);
        			    	Core.bitwise_and(src,mask,res);
        				}
        				
        				// The background, also scaled to match when needed, is then added with
        				// saturation, so it fills the areas the mask cleared.
        				if(src.cols() == mBitmap.getWidth() && src.rows()== mBitmap.getHeight())
        				{
        					Mat src2 = new Mat();
        					Utils.bitmapToMat(mBitmap, src2);
        					Core.add(res, src2,res2);
        		   		}else{
        		   			mBitmap = Bitmap.createScaledBitmap(mBitmap, src.cols(), src.rows(), true);
        		   			Mat src2 = new Mat();
        		   			Utils.bitmapToMat(mBitmap, src2);
        		   			Core.add(res, src2,res2);
        				}
        				// The combined result is written back into src before conversion.
        				res2.copyTo(src);
    				}
    			}
    		}
        }
        Bitmap bmp =null;
        if(src!=null && src.width()>0 && src.height()>0){
			bmp =Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(src, bmp);
	    }
        if(mBitmap !=null) mBitmap.recycle();
        if(mMask !=null) mMask.recycle();
        return bmp;
    }
    
    /**
     * Returns the background drawable's bitmap for type, or null for -1.
     */
    public Bitmap getBackGroundBitmap(int type){
    	Bitmap bit =null;
    	if(type !=-1){
    		BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(SharedVariable.getInstance().getRevision_image_background(type));
    		bit = drawable.getBitmap();
    	}
    	return bit;
    }
    
    /**
     * Returns the mask drawable's bitmap for type, or null for -1; DrawBackGroundImage ANDs the
     * photo with it.
     */
    public Bitmap getBackGroundMaskBitmap(int type){
    	Bitmap bit =null;
    	if(type !=-1){
    		BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(SharedVariable.getInstance().getRevision_maskimage_background(type));
    		bit = drawable.getBitmap();
    	}
    	return bit;
    }
    
    /**
     * Reads only the file header. Returns whatever outWidth holds afterwards, or 0 if an exception
     * escapes.
     */
    public int getBitmapOfWidth( String fileName ){
        int width =0;
        try {
        	BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile( fileName, options );
            width = options.outWidth;
        } catch (Exception e) {
       }
        return width;
    }
    
    /**
     * Header-only read like getBitmapOfWidth, returning outHeight.
     */
    public int getBitmapOfHeight( String fileName ){
        int height=0;
        try {
        	BitmapFactory.Options options = new BitmapFactory.Options();
 			options.inPurgeable = true;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile( fileName, options );
            height = options.outHeight;
        } catch (Exception e) {
        }
        return height;
    }
    
    /**
     * Loads the image behind uri from the media store into original_bm, downsampled for the
     * display and rotated upright. revision_bm becomes a copy and is shown in imgcontent. Nothing
     * changes if uri is null.
     */
    private void ImageSet(Uri uri){
    	if(uri!=null){
        	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    		int disWidth = display.getWidth();
    		int disHeight = display.getHeight();
    		// The media store row supplies the stored orientation and the file path used for
    		// decoding.
    		Cursor cursor = getContentResolver().query(uri,null,null,null,null);
        	cursor.moveToFirst();
        	String orientation = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
        	String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
        	cursor.close();
        	BitmapFactory.Options opt = new BitmapFactory.Options();
        	opt.inPurgeable = true;
        	opt.inPreferredConfig = Bitmap.Config.RGB_565;
        	opt.inJustDecodeBounds = true;
        	BitmapFactory.decodeFile(path,opt);
        	// Both divisions are done in integers before the cast, so each ratio is a whole
        	// number. For example, a 4000 by 3000 photo on a 1080 by 1920 display gives 3 and 1,
        	// so scale 3 and a sample size of 2.
        	float widthScale = (float) (opt.outWidth / disWidth);
        	float heightScale = (float) (opt.outHeight /disHeight);
        	
        	float scale;
        	if(widthScale>heightScale){
        		scale = widthScale;
        	}else{
        		scale = heightScale;
        	}
        		
        	if (scale >= 8.0f) {
        		opt.inSampleSize = 8;
        	} else if (scale >= 6.0f) {
        		opt.inSampleSize = 6;
        	} else if (scale >= 4.0f) {
        		opt.inSampleSize = 4;
        	} else if (scale >= 2.0f) {
        		opt.inSampleSize = 2;
        	} else {
        		opt.inSampleSize = 1;
        	}
        	opt.inJustDecodeBounds = false;
        	opt.inPurgeable = true;
        	original_bm = BitmapFactory.decodeFile(path,opt);
        	if(original_bm!=null){
        		Matrix m = new Matrix();
        		if (orientation == null) {
        			orientation = "0";
        		}
        		// Rotation rule: unknown or 0 rotates landscape images by 90 so they show as
        		// portrait, 180 becomes 270, and other values are used as stored.
        		if(orientation.equals("0")) {
        			if(original_bm.getWidth()>original_bm.getHeight()){
        				orientation ="90";
        			}else{
        				orientation="0";
        			}
        		} else if(orientation.equals("180")){
        			orientation = Integer.toString(Integer.parseInt(orientation)+90);
        		}
        		m.setRotate(Integer.parseInt(orientation), (float)original_bm.getWidth()/2, (float) original_bm.getHeight()/2);
        		original_bm = Bitmap.createBitmap(original_bm, 0, 0, original_bm.getWidth(), original_bm.getHeight(), m, true);
        		revision_bm=original_bm.copy(original_bm.getConfig(), true);
        		// Touches are only handled once an image has loaded.
        		imgcontent.setOnTouchListener(this);
        		imgcontent.setImageBitmap(revision_bm);
        	}
    	}
	}
    
    /**
     * Debounces taps. Each call cancels the pending timer and schedules a new one a second later,
     * while the tap is added to arr. Taps less than a second apart therefore pile up and are
     * smoothed together in one cosmeticPoint run.
     */
    public void CosmeticTimer(PointF p){
    	TimerTask cosmeticStart = new  TimerTask() {
			@Override
			public void run() {
				// Drains the queue under its lock, then starts the task from the UI thread.
				temp = new ArrayList<PointF>();
				// The UI thread adds taps to arr while this runs on the timer thread.
				synchronized (arr) {
					temp.addAll(arr);
					arr.clear();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new cosmeticPoint().execute(temp);
					}
				});
			}
		};
		if(cosmeticTimer ==null){
    		cosmeticTimer = new Timer();
    	}else{
    		if(cosmeticTimer!=null){
    			cosmeticTimer.cancel();
    			cosmeticTimer =null;
    		}
    		cosmeticTimer = new Timer();
    	}
    	synchronized (arr) {
    		arr.add(p);
    	}
    	// A cancelled timer's task never runs, but its points are still in arr for the newly
    	// scheduled task.
    	cosmeticTimer.schedule(cosmeticStart, 1000); 
    }
    
    /**
     * Smooths a 30 by 30 pixel window around each queued point, one point at a time. Each pass
     * starts from the revision_bm that the previous pass left.
     */
    class cosmeticPoint extends AsyncTask<ArrayList<PointF>, Void, Void> {
    	
    	@Override
    	protected void onPreExecute() {
	    	// The progress panel shown here also blocks new taps from being queued until
	    	// onPostExecute hides it.
	    	layout_progress.setVisibility(View.VISIBLE);
	    }
    	
    	@Override
		protected Void doInBackground(ArrayList<PointF>... params) {
    		if(params!=null){
    			for(int i=0;i<params[0].size();i++){
    				if(revision_bm!=null){
    					int nMatrixSize = 30;
    					int halfSize= nMatrixSize/2;
    					Bitmap bit = SharedVariable.getInstance().JPEGtoRGB888(revision_bm);
    					if(bit!=null){
    						Mat src = new Mat();
    						Utils.bitmapToMat(bit, src);
    						Imgproc.cvtColor(src, src, Imgproc.COLOR_RGB2YUV);
    						int nPointX = (int) params[0].get(i).x;
    						int nPointY = (int) params[0].get(i).y;
    						
    						// The window is clipped to the image. For example, point (10, 500) in
    						// a 400 by 600 image gives columns 0 to 25 and rows 485 to 515.
    						int nStartY  = (nPointY-halfSize);
    						if(nStartY<0) nStartY =0;
    						int nEndY = (nPointY+halfSize);
    						if(nEndY >src.rows()) nEndY=src.rows();
    						
    						int nStartX  = (nPointX-halfSize);
    						if(nStartX<0) nStartX =0;
    						int nEndX = (nPointX+halfSize);
    						if(nEndX >src.cols()) nEndX=src.cols();
    						
    						// An empty window ends the task, so later points in the list are
    						// skipped.
    						if(((nEndY-nStartY)>0) && (nEndX-nStartX)>0){
        						// submat shares memory with src, so copying the filtered window
        						// into it changes src in place.
        						Mat nonArea =src.submat(nStartY,nEndY,nStartX,nEndX);
        						Mat dst = new Mat(nonArea.rows(),nonArea.cols(),CvType.CV_8UC3);
        						dst = dst.clone();
        						// A bilateral filter with diameter 13 and sigmas 13 and 50 smooths
        						// the window.
        						Imgproc.bilateralFilter(nonArea, dst,13, 13, 50);
        						dst.copyTo(nonArea);
        						Imgproc.cvtColor(src, src, Imgproc.COLOR_YUV2RGB,4);
        						Bitmap bmp=Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ARGB_8888);
        						Utils.matToBitmap(src, bmp);
        						// The unfiltered result becomes revision_bm, while the filter and
        						// background are applied to the copy for display and saving.
        						revision_bm = bmp;
        						bmp = setFilterImage(bmp);
        						if(save_bm!=null){
        							save_bm.recycle();
        							save_bm=null;
        						}
        						save_bm = bmp.copy(bmp.getConfig(), true);
        						// Each pass posts its result to handler, which sets it on the view
        						// from the UI thread.
        						Message msg = new Message();
        						msg.obj = bmp;
        						handler.sendMessage(msg);
    						}else{
    							return null;
    						}
    					}
    					bit.recycle();
    				}
    			}
    		}
			return null;
		}
    	@Override
		protected void onPostExecute(Void param) {
			layout_progress.setVisibility(View.INVISIBLE);
		}
    }
    
    /**
     * Smooths the whole image with a bilateral filter of diameter 5 and sigmas 10 and 5 in YUV. It
     * stores the result as revision_bm and returns the filtered display version for onPostExecute
     * to draw.
     */
    class Cosmetic extends AsyncTask<Void, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Void... mode) {
			Bitmap bitmap =null;
			if(revision_bm!=null){
					Bitmap bit = SharedVariable.getInstance().JPEGtoRGB888(revision_bm);
					Mat src = new Mat();
					Utils.bitmapToMat(bit, src);

					Mat dst = new Mat(src.rows(),src.cols(),CvType.CV_8UC3);
					dst=dst.clone();
					Imgproc.cvtColor(src, src, Imgproc.COLOR_RGB2YUV);
					Imgproc.bilateralFilter(src, dst, 5, 10, 5, Core.BORDER_DEFAULT);
					Imgproc.cvtColor(dst, dst, Imgproc.COLOR_YUV2RGB,4);
					Bitmap bmp=Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
					Utils.matToBitmap(dst, bmp);
					revision_bm = bmp;
					bitmap = setFilterImage(bmp);
					bit.recycle();
			}
			return bitmap;
		}
		@Override
		protected void onPostExecute(Bitmap bmp) {
			if(bmp!=null){
				drawBitmap(bmp);
			}
			layout_progress.setVisibility(View.INVISIBLE);
		}
    } 
    
    /**
     * Shows each bitmap posted by cosmeticPoint; save_bm was already updated by the task itself.
     */
    Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bitmap bmp = (Bitmap) msg.obj;
			if(bmp!=null && imgcontent !=null){
				imgcontent.setImageBitmap(bmp);
			}
		}
	};
	/**
	 * Logs in with public_profile and email read permissions. On success it requests the user's
	 * profile fields and, if that request has no error, opens the share dialog for bm. Results
	 * return through onActivityResult, which feeds callbackManager.
	 */
	public void FaceBookLogin(final Bitmap bm) {
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().logInWithReadPermissions(this,Arrays.asList("public_profile", "email"));
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					  public void onSuccess(LoginResult result) {
					    GraphRequest request = GraphRequest.newMeRequest(
					      result.getAccessToken(),
					      new GraphRequest.GraphJSONObjectCallback() {
					        @Override
					        public void onCompleted(JSONObject user, GraphResponse response) {
					          if (response.getError() != null) {
					            Log.e("TAG", "Facebook Error");
					          } else {
					            Log.i("TAG", "user: " + user.toString());
					            setResult(RESULT_OK);
					            postImage(bm);
					          }
					        }
					      });
					    Bundle parameters = new Bundle();
					    parameters.putString("fields", "id,name,email,gender,birthday");
					    request.setParameters(parameters);
					    request.executeAsync();
					  }

					  @Override
					  public void onCancel() {
					    Log.e("test","facebook Cancel");
					  }

					  @Override
					  public void onError(FacebookException error) {
					    Log.e("test","facebook Error: "+error);
					  }
				});
    }
    /**
     * Shows msg as a long toast, posted through mHandler so it is safe to call from any thread.
     */
    public void setMsg(String msg) {
		final String message = msg;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ImageRevisionActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
    /**
     * Wraps the bitmap in photo share content and shows the Facebook share dialog when photo
     * sharing is available, logging otherwise.
     */
    public void postImage(Bitmap image) {
		if (image != null) {
			SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
			SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
			ShareDialog dialog = new ShareDialog(this);
			if (ShareDialog.canShow(SharePhotoContent.class)) {
				dialog.show(content);
			} else {
				Log.d("Activity", "you cannot share photos :(");
			}
		}
	}
}
