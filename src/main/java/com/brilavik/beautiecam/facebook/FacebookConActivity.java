/*
 * Sets up a title-less, full-width screen with a text field, a feed button and a progress dialog,
 * then calls login on its FacebookSDK30Beta instance during onCreate. The success message is read
 * from resources first. postPhoto builds a caption from the typed text and reads the shared
 * bitmap. Two helpers read and write string preferences by key through the inherited mpreference.
 */
package com.brilavik.beautiecam.facebook;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.brilavik.beautiecam.R;
import com.brilavik.beautiecam.activity.BaseActivity;
import com.brilavik.beautiecam.share.SharedVariable;

public class FacebookConActivity extends BaseActivity implements View.OnClickListener{
	private Button btnFeed;
	private EditText eText;
	private ProgressDialog mPD;
	private String result_msg;
	
	/**
	 * Created with the activity, so login in onCreate and in login() act on this one instance.
	 */
	FacebookSDK30Beta facebook = new FacebookSDK30Beta();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView; requesting one after content is
		// set throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.facebook);
		// Runs after setContentView so the window spans the screen width while its height wraps
		// the layout.
		this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		
		result_msg = getResources().getString(R.string.writesuccess);
		eText= (EditText)findViewById(R.id.facebookEditText);
		
		btnFeed = (Button)findViewById(R.id.facebookButton);
		btnFeed.setOnClickListener(this);
		
		mPD = new ProgressDialog(this);
		mPD.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPD.setMessage("Loading...");

		
		facebookUpdate();
	
		facebook.login();
	}
	
	private void facebookUpdate(){
		
	}
	@Override
	public void onClick(View v) {
		// No case matches any id, so every click, including one on the feed button, falls to
		// default and returns at once.
		switch(v.getId()){
		default:
			return;
		}
	}
	private void postPhoto(){
		Bitmap bitmap = SharedVariable.getInstance().getBm();
		String sendfrom =  getResources().getString(R.string.sendfrom);
		// The caption is the sendfrom string, one space, then the typed text, so empty text still
		// leaves the trailing space.
		String message =   sendfrom + " "+ eText.getText().toString();		
		
	}
	
	public void login(){
		// mPD is null only before onCreate has run, so the check lets login be called at any time.
		if(mPD!=null) mPD.dismiss();
		facebook.login();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	public void setAppPreferences(String key, String value)
	{
		mpreference.setString(key, value);
	}
	
	public String getAppPreferences(String key)
	{
		return mpreference.getString(key);
	}
	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop()
	{
		super.onStop();
	}
	/**
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
}
