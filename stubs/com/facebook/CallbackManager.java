// Stand-in for the Facebook SDK's callback manager. The sign-in's answer arrives as an activity
// result; onActivityResult hands it to the callback registered for that request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	void registerCallback(int requestCode, ActivityResultCallback callback);

	interface ActivityResultCallback {
		void onActivityResult(int resultCode, Intent data);
	}

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				private final Map<Integer, ActivityResultCallback> callbacks = new HashMap<Integer, ActivityResultCallback>();

				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					ActivityResultCallback callback = callbacks.get(requestCode);
					if (callback == null) {
						return false;
					}
					callback.onActivityResult(resultCode, data);
					return true;
				}

				@Override
				public void registerCallback(int requestCode, ActivityResultCallback callback) {
					callbacks.put(requestCode, callback);
				}
			};
		}
	}
}
