// Stand-in for Google Analytics v3's EasyTracker (the analytics service is not rebuilt here): it
// keeps the hits it is sent and the activity it was last started for; nothing leaves the device.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EasyTracker {
	private static EasyTracker instance;

	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private Activity current;

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public synchronized void send(Map<String, String> params) {
		hits.add(params);
	}

	public void activityStart(Activity activity) {
		current = activity;
	}

	public void activityStop(Activity activity) {
		if (current == activity) {
			current = null;
		}
	}

	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}

	public Activity getCurrentActivity() {
		return current;
	}
}
