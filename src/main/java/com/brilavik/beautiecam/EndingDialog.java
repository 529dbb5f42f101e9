/*
 * Shows a dimmed, translucent exit dialog with a confirm and a cancel button plus a density-sized
 * ad view. The constructor only stores the caller's two click listeners and the context. onCreate
 * sets up the window, inflates the layout, attaches the listeners, works out the ad's pixel size
 * from the screen density, then starts the ad and registers the dialog as its listener. Both ad
 * callbacks are empty, so a failed ad leaves the buttons working as before.
 */
package com.brilavik.beautiecam;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mapps.android.listner.ManAdListner;
import com.mapps.android.view.EndingAdView;

public class EndingDialog extends Dialog implements ManAdListner{
	
	private Button btnConfirm=null; 
	private Button btnCancel=null; 
	
	private View.OnClickListener mClick;
	private View.OnClickListener mClick2;
	private Context mContext;		
	
	//ManAdSDK	
	private EndingAdView adEndingView=null;
	private LinearLayout.LayoutParams adParam=null;

	public EndingDialog(Context context,View.OnClickListener click,View.OnClickListener click2) {
		// The translucent, title-less theme lets the screen behind show through, darkened by the
		// dim set in onCreate.
		super(context,android.R.style.Theme_Translucent_NoTitleBar);
		mClick    = click;
		mClick2 = click2;
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// A fresh LayoutParams replaces the window attributes, and FLAG_DIM_BEHIND with dimAmount
		// 0.7 darkens whatever lies behind the dialog.
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.7f;
		getWindow().setAttributes(lpWindow);
		setContentView(R.layout.ending_dlg);		
		
		btnConfirm = (Button)findViewById(R.id.btnConfirm);
		btnCancel = (Button)findViewById(R.id.btnCancel);
			
		// Cancel gets the second listener and confirm the first, so callers must pass them in that
		// order.
		btnCancel.setOnClickListener(mClick2);
		btnConfirm.setOnClickListener(mClick);
		
		//ManAdSDK
		int ad_width;
		int ad_height;
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int dpiClassification = dm.densityDpi;
		// Sizes are in pixels and scale with density: 222x320 at 160 dpi becomes 333x533 at 240
		// dpi. Any density not listed scales the 480 dpi size, 750x1200.
		switch(dpiClassification)
		{
		case DisplayMetrics.DENSITY_LOW:		//120
			ad_width=148;
			ad_height=214;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:		//160
			ad_width=222;
			ad_height=320;
			break;
		case DisplayMetrics.DENSITY_HIGH:		//240
			ad_width=333;
			ad_height=533;
			break;
		case DisplayMetrics.DENSITY_XHIGH:		//320
			ad_width=500;
			ad_height=800;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:		//480
			ad_width=750;
			ad_height=1200;
			break;
		default:
			// For example, at 400 dpi this gives 750*400/480 = 625 by 1200*400/480 = 1000.
			// Multiplying before dividing keeps integer division from cutting the ratio down to 0.
			ad_width=750*dpiClassification/480;
			ad_height=1200*dpiClassification/480;
			break;
		}
		
		adParam = new LinearLayout.LayoutParams(ad_width, ad_height);
		adEndingView = (EndingAdView)findViewById(R.id.ending_ad);
		adEndingView.setLayoutParams(adParam);
		adEndingView.startEndingAdView("flexible");	
		adEndingView.setManAdListner(this);
	}
	
	/**
	*	Ending AD 실패시 호출됩니다.
	*/
	@Override
	public void onFailedToReceive(View view, int errType) {	}
	
	/**
	*	Ending AD 주요 Event 발생 시 호출됩니다.
	*/
	@Override
	public void onChargeableBannerType(View view, boolean isChargeable) {
	}
}
