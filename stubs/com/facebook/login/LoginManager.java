// Stand-in for the Facebook SDK's login manager. No login screen exists here: logging in asks
// for an activity result with LOGIN_REQUEST_CODE, and the answer comes back through the
// CallbackManager that the activity hands it to: RESULT_OK with the "access_token" extra is a
// success, any other result a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	public static final int LOGIN_REQUEST_CODE = 0xfb;
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";

	private static LoginManager instance;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ActivityResultCallback() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
				// A missing token or any result other than OK goes to onCancel, so this stub never
				// calls onError. The Facebook SDK reports login errors through onError.
				if (resultCode == Activity.RESULT_OK && token != null) {
					callback.onSuccess(new LoginResult(new AccessToken(token)));
				} else {
					callback.onCancel();
				}
			}
		});
	}
}
