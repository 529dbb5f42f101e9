/*
 * Tells whether MezzoStServie is running by scanning the system's list of running services for
 * that class's name.
 */
package com.brilavik.service;

import android.app.ActivityManager;
import android.content.Context;

public class MezzoStCheckService {

	/**
	 * Whether MezzoStServie is among the running services.
	 */
	public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for the whole list, so no limit can cut off a match.
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (MezzoStServie.class.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
