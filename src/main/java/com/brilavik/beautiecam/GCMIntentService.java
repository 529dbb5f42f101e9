/*
 * Turns push messages into status-bar notifications and handles push registration. onMessage reads
 * a few known keys from the extras, tries to download a thumbnail, and builds a notification with
 * a custom layout. Tapping it opens either a web page or the home screen, and the message id is
 * reported as received. onRegistered saves the registration id and, the first time, runs the
 * one-time setup through SharedVariable.Exec. HomeActivity runs the same one-time branch when an
 * id already exists, and the "isUpdateFirst" flag keeps that setup from running twice. The error
 * and unregister callbacks do nothing.
 */
package com.brilavik.beautiecam;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.brilavik.beautiecam.preference.BeautiecamPreference;
import com.brilavik.beautiecam.share.SharedVariable;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

public class GCMIntentService extends GCMBaseIntentService{
	Handler mHandler = new Handler() {};

	public GCMIntentService() {
        // The system creates the service through this no-argument constructor, which passes a
        // fixed sender id to the base class.
        this("YOUR_GCM_SENDER_ID");
        
    }

    public GCMIntentService(String senderId) {
        super(senderId);
    }

    /**
     * GCM으로 부터 메시지를 받게 되면, 안드로이드 화면에서 메시지를 어떻게 표시 할 것인지를 결정 하게 된다.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
    	Bundle b = intent.getExtras();
    	
    	// Keys match case-insensitively, and any other key is ignored. A missing key leaves its
    	// field as an empty string, so a message without "u" opens the home screen.
    	Iterator<String> iterator = b.keySet().iterator();
    	
    	String msgTitle="";
    	String id="";
    	String url="";
    	String imageUrl="";
		String msg="";
		
		
		while (iterator.hasNext()) { 
			String key = iterator.next(); 
			
			// The match is on the whole key, so "m2" never matches "m".
			if(key.equalsIgnoreCase("m")){
				//메시지 제목
				msgTitle = b.get(key).toString();
			}else if(key.equalsIgnoreCase("id")){
				//메시지 아이디
				id = b.get(key).toString();
			}else if(key.equalsIgnoreCase("u")){
				// URL 주소
				url = b.get(key).toString();
			}else if(key.equalsIgnoreCase("i")){
				//웹의 이미지 주소
				imageUrl = b.get(key).toString();
			}else if(key.equalsIgnoreCase("m2")){
				//메시지 본문
				msg = b.get(key).toString();
			}
		} 
		
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The ticker shows the title. The notification plays the default sound, vibrates, and
		// clears itself when tapped.
		Notification noti = new Notification(R.drawable.bc_icon, msgTitle, System.currentTimeMillis());
		noti.defaults |= Notification.DEFAULT_SOUND;
		noti.defaults |= Notification.DEFAULT_VIBRATE;
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		
		//알림에 표시할 이미지 다운로드
		Bitmap bm = null;
		// The download runs on the thread that called onMessage. Any failure, including an empty
		// imageUrl, which URL rejects, leaves bm null and the notification without a thumbnail.
		try {
			URLConnection conn = new URL(imageUrl).openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (Exception e) {
		}
		
		Intent mIntent;
		// A non-empty link opens WebActivity with the link and id. Otherwise HomeActivity gets
		// "pns" set to true, and its onCreate then reports a "c" event for the id.
		if(url.length()>0){
			mIntent = new Intent(getApplicationContext(),WebActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mIntent.putExtra("url", url);
			mIntent.putExtra("id", id);
		}else{
			mIntent = new Intent(getApplicationContext(),HomeActivity.class);
			mIntent.putExtra("pns", true);
			mIntent.putExtra("id", id);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		
		// A request code of its own keeps an earlier notification's PendingIntent, with its link
		// and id, from being reused for this one.
		PendingIntent pInt = PendingIntent.getActivity(getApplicationContext(),(int)System.currentTimeMillis(), mIntent, 0);
		// This sets the PendingIntent as the tap action. The custom view assigned next replaces
		// only the standard layout, so the tap action stays.
		noti.setLatestEventInfo(getApplicationContext(), msgTitle, msg, pInt);
		
		noti.contentView = new RemoteViews(getPackageName(), R.layout.custom_noti);
		noti.contentView.setTextViewText(R.id.txt_title, msgTitle);
		noti.contentView.setTextViewText(R.id.txt_msg, msg);
		if(bm != null){
			noti.contentView.setImageViewBitmap(R.id.img_thumb, bm);
		}
		
		// Using the current time as the id gives each message a notification of its own instead of
		// replacing the previous one.
		nm.notify((int)System.currentTimeMillis(), noti);
		// Reports "r" for this id once the notification is posted. Opening through the home screen
		// later reports "c".
		SharedVariable.getInstance().SendPns(id,"r");
    }

    /**
     * GCM 오류 발생 시 호출된다.
     */
    @Override
    protected void onError(Context context, String errorId) {
    }

    /**
     * GCM에 device 등록을 시도할 때 사용됩니다.
     */
    @Override
    protected void onRegistered(Context context, String regId) {
        // The id is saved under the key SharedVariable provides, every time registration succeeds.
        BeautiecamPreference mpreference=new BeautiecamPreference(this);
            
        //등록 ID를 preference 에 저장
        mpreference.setString(SharedVariable.getInstance().getSharedPreferenceGCMId(),regId);
            
    	// The one-time setup runs only while "isUpdateFirst" is unset. Setting it here stops
    	// HomeActivity.onCreate from repeating the setup.
    	if(!mpreference.getBoolean("isUpdateFirst"))
    	{
    		SharedVariable.getInstance().Exec(true,true,context,regId);
    		mpreference.setBoolean("isAlarmStatus", true);
    		mpreference.setBoolean("isUpdateFirst", true);
    	}
    }

    /**
     * GCM에 device 등록해지를 할때 사용 됩니다.
     */
    @Override
    protected void onUnregistered(Context context, String regId) {
    }
    
}
