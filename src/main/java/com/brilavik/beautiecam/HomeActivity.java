/*
 * Runs the main screen and the start-up work for the rest of the app. onCreate loads saved
 * settings into the SharedVariable singleton, which other screens also read. It records camera
 * availability, app version, OS level, a hashed device id, carrier, country and locale. It may
 * jump straight to the camera, then wires the three buttons, starts the background service,
 * handles push registration, reports a notification open, and for Korean users who never agreed
 * shows a consent panel. onResume and onPause start and stop the local ad view in a Korean locale,
 * or load a banner otherwise. Back opens EndingDialog, and its confirm button finishes the
 * activity. Preferences go through the inherited mpreference.
 */
package com.brilavik.beautiecam;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.kt.openplatform.sdk.KTOpenApiHandler;
import com.brilavik.beautiecam.activity.AboutActivity;
import com.brilavik.beautiecam.activity.BaseActivity;
import com.brilavik.beautiecam.activity.CameraActivity;
import com.brilavik.beautiecam.activity.ImageRevisionActivity;
import com.brilavik.beautiecam.activity.SettingActivity;
import com.brilavik.beautiecam.share.SharedVariable;
import com.brilavik.common.DisplayUtil;
import com.brilavik.service.MezzoStCheckService;
import com.brilavik.service.MezzoStServie;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HomeActivity extends BaseActivity {

	//UI..
	RelativeLayout adRlayout;
	ImageView btn_revision;
	ImageView btn_take_picture;
	ImageView btn_setting;
	private EndingDialog mEndingDialog;
	
	private Intent service_intent=null;
	/**
	 * Set when the bound service connects and cleared when it disconnects.
	 */
	private MezzoStServie mService=null;

	private Handler mHandler = new Handler();
	
	/**
	 * These three are assigned only while onCreate builds the consent panel. That panel is the
	 * only place mPrivateClickListener is attached, so the listener only ever sees them set.
	 */
	private LinearLayout layoutPrivate=null;
	private ImageView btnCheck1=null;
	private ImageView btnCheck2=null;
	
	private AdLayout adView;
	
	AdView admob_AdView;
	
	
	
	/**
	 * Both check images must be selected. Otherwise a toast asks for full agreement and the panel
	 * stays. On agreement, "mobile_private_agree" is written to the same preferences file onCreate
	 * reads, so the panel never appears again.
	 */
	View.OnClickListener mPrivateClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(btnCheck1.isSelected() == false || btnCheck2.isSelected() == false)
			{
				Toast.makeText(getApplicationContext(), "약관에 모두 동의해주세요",Toast.LENGTH_SHORT).show();
			}
			else
			{
				SharedPreferences pref;
				pref = getApplicationContext().getSharedPreferences("com.brilavik.beautiecam.preferences",MODE_PRIVATE);
				SharedPreferences.Editor ePref = pref.edit();
				ePref.putBoolean("mobile_private_agree", true);
				// commit writes synchronously before the panel is hidden.
				ePref.commit();
				layoutPrivate.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className,
	            IBinder service) {
	        // Cast the IBinder and get the MezzoStServie instance
	        MezzoStServie.MyBinder binder = (MezzoStServie.MyBinder) service;
	        mService = binder.getService();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	    	mService = null;
	    }
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Storing true first means getApplyDefaultFilter always loads the saved settings. This
	    // must happen before getCameraMode is read below.
	    this.setApplyDefaultFilter(true);
	    this.getApplyDefaultFilter();
	    
	    PackageManager mPackMng = getPackageManager();
	    
	    // StartCameraActivity checks this flag before opening the camera.
	    if(mPackMng.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	    	SharedVariable.getInstance().setHasCamera(true);
	    }else{
	    	SharedVariable.getInstance().setHasCamera(false);
	    }
	    
	    String Version="";
	    // If the package lookup fails, the version stays an empty string.
	    try {
			Version = mPackMng.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e2) {
		}
	    
	   // CheckOSVersion sets the Korean-locale flag that onResume and onPause depend on, so it
	   // must run in onCreate.
	   SharedVariable.getInstance().SetVersion(Version);
	    
	    //OS Version...
	    CheckOSVersion();
	    
	    //Tracker...
	    SharedVariable.getInstance().AppTracker();
	    
	    // 바로 카메라 모드로 가는 부분
	    if(SharedVariable.getInstance().getCameraMode()){
	    	// startActivity does not stop onCreate, so the home layout is still built behind the
	    	// camera and Back from the camera returns to it.
	    	StartCameraActivity();
	    }
	    	
	    setContentView(R.layout.home);
	    
	    //UI Connection...
	    adRlayout=(RelativeLayout)findViewById(R.id.rlayout_advertise);
	    
	    btn_revision = (ImageView)findViewById(R.id.btn_revision);
	    btn_take_picture = (ImageView)findViewById(R.id.btn_take_picture);
	    btn_setting = (ImageView)findViewById(R.id.btn_setting);
	    
	    btn_revision.setOnClickListener(m_Click);
	    btn_take_picture.setOnClickListener(m_Click);
	    btn_setting.setOnClickListener(m_Click);
	    
	    // This runs on every onCreate, but the service starts only when it is not already running.
	    StartConnectionService();
	    
	    //GCM 등록
	    String regId = GCMRegistrar.getRegistrationId(this);
	    // An empty id means the device is not registered yet. Registration is asynchronous, and
	    // GCMIntentService.onRegistered then does the one-time setup. With an id already present,
	    // the setup runs here unless "isUpdateFirst" is set.
	    if ("".equalsIgnoreCase(regId)) {
	        GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
	    } else if(!mpreference.getBoolean("isUpdateFirst")) {
	    	SharedVariable.getInstance().Exec(true,true,this,regId);
	    	mpreference.setBoolean("isAlarmStatus", true);
	    	mpreference.setBoolean("isUpdateFirst", true);
	    }
	  
		// GCMIntentService sets "pns" on the intent of a notification without a link, so this
		// reports a "c" event for that message id.
		if(getIntent().getBooleanExtra("pns", false))
        {
        	SharedVariable.getInstance().SendPns(getIntent().getStringExtra("id"),"c");
        }
	    
		boolean korea_agree; 
		korea_agree = getApplicationContext().getSharedPreferences("com.brilavik.beautiecam.preferences", MODE_PRIVATE).getBoolean("mobile_private_agree", false);
		// The panel appears only when agreement was never stored and DisplayUtil reports Korea.
		// This test is separate from the locale flag that the ads use.
		if(korea_agree == false)			//한번도 동의한적 없다면.
		{
			boolean isKorea = DisplayUtil.getInstance().checkKorea(getApplicationContext());
			if(isKorea)				//한번도 동의한적 없다면. && 한국이라면
			{
				layoutPrivate = (LinearLayout)findViewById(R.id.layoutPrivate);
				layoutPrivate.setVisibility(View.VISIBLE);
				// Even a null listener makes the panel clickable, so taps on it don't reach the
				// home buttons underneath.
				layoutPrivate.setOnClickListener(null);
				
				btnCheck1 = (ImageView)findViewById(R.id.btnCheck1);
				btnCheck1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Each tap flips the selected state, which mPrivateClickListener checks.
						v.setSelected(!v.isSelected());
					}
				});
				btnCheck2 = (ImageView)findViewById(R.id.btnCheck2);
				btnCheck2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						v.setSelected(!v.isSelected());
					}
				});
				
				// The OK button is the panel's only way out. It hides the panel only once both
				// boxes are selected.
				Button btnOK = (Button)findViewById(R.id.btnOk);
				btnOK.setOnClickListener(mPrivateClickListener);
				
				WebView mWebView1 = (WebView)findViewById(R.id.mobile_private_webview1);
				mWebView1.getSettings().setJavaScriptEnabled(true);
				mWebView1.loadUrl("file:///android_asset/m_mprivate1.html");
				// The panel shows through the page.
				mWebView1.setBackgroundColor(Color.TRANSPARENT);
				mWebView1.setBackgroundDrawable(null);
				
				
				WebView mWebView2 = (WebView)findViewById(R.id.mobile_private_webview2);
				mWebView2.getSettings().setJavaScriptEnabled(true);
				mWebView2.loadUrl("file:///android_asset/m_mprivate2.html");
				mWebView2.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		// Logs one "Page"/"Main" event with value 1 for each creation of the activity.
		EasyTracker.getInstance(this).send(MapBuilder.createEvent("Page", "Main", "Main", 1L).build());
	}
	

	/* Handle the back button */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // Each press creates a new dialog. Confirm finishes the activity, while cancel only
	        // closes the dialog. The press is consumed, so Back itself does not finish.
	        mEndingDialog = new EndingDialog(this, leftClickListener,rightClickListener);
	        mEndingDialog.show();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	// Background Service Start.
	public void StartConnectionService()
	{
		if(MezzoStCheckService.isServiceRunning(this) == false){
			service_intent = new Intent(this, MezzoStServie.class);
			
			// A non-null result means the service was found. It is then bound through the
			// application context, so the binding is not tied to this activity.
			if(startService(service_intent) != null)
			{
				//Connection Service Bind....
				getApplicationContext().bindService(service_intent, mConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Closes a dialog still open when the activity is destroyed.
		if(mEndingDialog != null)
			mEndingDialog.dismiss();
	}

	
	/**
	 * Passed as EndingDialog's first listener, so the confirm button closes the dialog and
	 * finishes the activity.
	 */
	private View.OnClickListener leftClickListener = new View.OnClickListener(){
		public void onClick(View view){
			if (mEndingDialog != null) {
				mEndingDialog.dismiss();
				mEndingDialog = null;
			}
			finish();
		}
	};
	/**
	 * Passed as the second listener, so the cancel button only closes the dialog and clears the
	 * reference.
	 */
	private View.OnClickListener rightClickListener = new View.OnClickListener(){
		public void onClick(View view){
			if (mEndingDialog != null) {
				mEndingDialog.dismiss();
				mEndingDialog = null;
			}
		}
	};

	@Override
	protected void onPause(){
		super.onPause();

		// The view with id ad is started and stopped only in a Korean locale. This matches
		// onResume, so each start pairs with a stop.
		if(SharedVariable.getInstance().getIsKorean()){
			com.mapps.android.view.AdView ad = (com.mapps.android.view.AdView)this.findViewById(R.id.ad);
	    	ad.StopService();
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Called on every resume. It returns early unless its conditions hold, so the handler is
		// created at most while none exists.
		getucloudHandle();
		if(SharedVariable.getInstance().getIsKorean()){
			com.mapps.android.view.AdView ad = (com.mapps.android.view.AdView)this.findViewById(R.id.ad);
	    	ad.StartService();
		}else{
			int action=1;
			switch (action) {
			case 1:
				// The banner is added on the first resume only; later resumes load it again.
				if (admob_AdView == null) {
					admob_AdView = new AdView(getApplicationContext());
			    	admob_AdView.setAdSize(AdSize.BANNER);
			    	admob_AdView.setAdUnitId(SharedVariable.getInstance().getAdmobID());
		    	
			    	RelativeLayout.LayoutParams rParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			    	rParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			    	admob_AdView.setLayoutParams(rParam);
		    	
			    	adRlayout.addView(admob_AdView);
				}

		    	// A fresh request is built and loaded on every resume, so the banner refreshes
		    	// each time the screen returns.
		    	AdRequest adRequest = new AdRequest.Builder().build();
		    	admob_AdView.loadAd(adRequest);
				
				break;
			case 2:
				if (adView == null) {
					AdRegistration.enableLogging(false);
					AdRegistration.enableTesting(false);

					adView = (AdLayout) findViewById(R.id.ad_view);

					try {
						AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
					} catch (Exception e) {
					}
				}

				AdTargetingOptions adOptions = new AdTargetingOptions();
				adView.loadAd(adOptions);
				
				break;
			default:
				break;
			}
		}
	}
	
	
	public void StartCameraActivity()
	{
		// This needs a camera and mounted external storage. A null or empty storage state counts
		// as unmounted.
		if(SharedVariable.getInstance().getHasCamera())
		{			
			String ext_state = Environment.getExternalStorageState();
			
			// A null or empty state and any state other than mounted all show the same storage
			// warning.
			if(ext_state != null && ext_state.length()>0)
			{
				if(ext_state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
				{
					Intent intent = new Intent(this, CameraActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}else{
					Toast toast = Toast.makeText(HomeActivity.this, getResources().getString(R.string.sd_warn), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}else{
				Toast toast = Toast.makeText(HomeActivity.this, getResources().getString(R.string.sd_warn), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}else{
			Toast toast = Toast.makeText(HomeActivity.this, getResources().getString(R.string.cam_warn), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	  
	@Override
	public void onStart() {
	    super.onStart();
	    //Start the analytics tracking
	    EasyTracker.getInstance(this).activityStart(this);
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	    //Stop the analytics tracking
	    EasyTracker.getInstance(this).activityStop(this);
	  }
	
	View.OnClickListener m_Click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// All three buttons share this listener and are told apart by view id.
			switch(v.getId())
			{
			case R.id.btn_take_picture://Move Camera Activity....
				StartCameraActivity();
				break;
			case R.id.btn_revision://Move Revision Activity....
				StartRevisionActivity();
				break;
			case R.id.btn_setting:
				StartSettingActivity();
				break;
			}
		}
	};
	
	//REVISION ACTIVITY...
	public void StartRevisionActivity()
	{
		// Same storage check as the camera path but without the camera check, since editing works
		// on stored images.
		String ext_state = Environment.getExternalStorageState();
		
		if(ext_state != null && ext_state.length()>0)
		{
			if(ext_state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
			{
				Intent intent = new Intent(this, ImageRevisionActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}else{
				Toast toast = Toast.makeText(HomeActivity.this, getResources().getString(R.string.sd_warn), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}else{
			Toast toast = Toast.makeText(HomeActivity.this, getResources().getString(R.string.sd_warn), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	public void StartSettingActivity()
	{
		// The flags bring an existing SettingActivity to the top instead of stacking a new one.
		Intent intent = new Intent(this, SettingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void StartAboutActivity()
	{
		Intent intent = new Intent(this, AboutActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void CheckOSVersion()
	{
		//OS Version Check...
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
	    {
	    	// gingerbread and above
			SharedVariable.getInstance().setBelow_gingerbread(false);
	    }
	    else
	    {
	    	// below gingerbread
	    	SharedVariable.getInstance().setBelow_gingerbread(true);
	    }
		
		//Get DeviceID...
		getDeviceID();
		
		//Get Country....
		if (getResources().getConfiguration().locale.toString().equals("ko_KR"))    // 로컬이 한국
        {
			SharedVariable.getInstance().setIsKorean(true);
        }else{
        	SharedVariable.getInstance().setIsKorean(false);
        }
	}
	
	public void setApplyDefaultFilter(boolean type)
    {
    	// The flag is stored under the shared key that getApplyDefaultFilter reads back.
    	mpreference.setBoolean(SharedVariable.getInstance().getSharedPreferencesType(), type);
    }	
    
    public void getApplyDefaultFilter()
    {
    	// When the flag is false, all six settings are reset to false instead of loaded.
    	boolean type = mpreference.getBoolean(SharedVariable.getInstance().getSharedPreferencesType());
    	
    	if (type)
    	{
    		SharedVariable.getInstance().setGeoTagging(mpreference.getBoolean(SharedVariable.getInstance().getSharedPreferencesGeoTagging()));
    		SharedVariable.getInstance().setFlashMode(mpreference.getBoolean(SharedVariable.getInstance().getSharedPreferencesFlashMode()));
    		SharedVariable.getInstance().setCameraMode(mpreference.getBoolean(SharedVariable.getInstance().getSharedPreferencesCameraMode()));
    		SharedVariable.getInstance().setNonSoundMode(mpreference.getBoolean(SharedVariable.getInstance().getSharedPreferencesNonSoundMode()));
    		SharedVariable.getInstance().setFacebook(mpreference.getBoolean(SharedVariable.getInstance().getSharedPreferencesFacebook()));
    		SharedVariable.getInstance().setTwitter(mpreference.getBoolean(SharedVariable.getInstance().getSharedPreferencesTwitter()));
    	}
    	else
    	{    		  		  		
    		SharedVariable.getInstance().setGeoTagging(false);
    		SharedVariable.getInstance().setCameraMode(false);
    		SharedVariable.getInstance().setFlashMode(false);
    		SharedVariable.getInstance().setNonSoundMode(false);
    		SharedVariable.getInstance().setFacebook(false);
    		SharedVariable.getInstance().setTwitter(false); 
    	}
    }
    
    
    public void getDeviceID(){
    	
    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE) ;
        // When getDeviceId returns null, the ANDROID_ID setting is used instead. Only the MD5 hex
        // of the chosen id is stored, while carrier and country are stored as returned.
        String deviceID = telephonyManager.getDeviceId();
        String carrier  = telephonyManager.getNetworkOperatorName();
        String country  = telephonyManager.getNetworkCountryIso();
    
        if(deviceID==null){
        	deviceID = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        }
        
        SharedVariable.getInstance().setDeviceID(getMD5Hash(deviceID));
        SharedVariable.getInstance().setCarrier(carrier);
    	SharedVariable.getInstance().setCountry(country);
    }
    
    public String getMD5Hash(String s) {
       
    	String hash = null;
        MessageDigest m;
       
        try {
            m = MessageDigest.getInstance("MD5");
            m.update(s.getBytes(), 0, s.length());
            // The signum of 1 makes the digest a positive number. Its hex form drops leading
            // zeros, so a digest starting with byte 0x0f yields a string starting "f" with fewer
            // than 32 characters. If MD5 is unavailable, null is returned.
            hash = new BigInteger(1, m.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
            
        return hash;
    }
    
    public void getucloudHandle(){
    	
    	if(!getResources().getConfiguration().locale.toString().equals("ko_KR")){
    		return;
    	}
    
    	if(mpreference==null){
    		return;
    	}
    	
    	// A handler is created only when a token, a secret and a folder id are all saved and
    	// SharedVariable holds no handler yet.
    	if(mpreference.exist("ucloud_token")
    			&& mpreference.exist("ucloud_secret")
    			&& mpreference.exist("ucloud_folderid")
    			&& SharedVariable.getInstance().getM_APIHandler() == null ){
    		// The thread only posts to mHandler. That handler was created with the activity on the
    		// main thread, so createHandler and the store into SharedVariable run on the main
    		// thread.
    		Thread th = new Thread(new Runnable() {
    	        @Override
    	        public void run() {
    	            mHandler.post(new Runnable() {
    	                @Override
    	                public void run() {
    	                	SharedVariable.getInstance().setM_APIHandler(KTOpenApiHandler.createHandler(SharedVariable.getInstance().getKey(), SharedVariable.getInstance().getSecret()));
    	                	Log.d("ucloudTest", "getucloudHandle  >>>>");
    	                }
    	            });
    	        }
    	    });

    	    th.start();
    		
    	}
    }
}
