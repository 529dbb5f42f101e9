/*
 * A started and bound service that does no work of its own. It asks to be restarted if killed, and
 * it gives bound clients in the same process a binder whose getService returns the service object.
 */
package com.brilavik.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The app's background connection service, started and bound by HomeActivity.
 */
public class MezzoStServie extends Service {

	private final IBinder mBinder = new MyBinder();

	public class MyBinder extends Binder {
		public MezzoStServie getService() {
			return MezzoStServie.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it, calling this
		// again with a null intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
