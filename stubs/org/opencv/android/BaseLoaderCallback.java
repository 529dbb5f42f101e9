// Stand-in for the OpenCV Android glue's default loader callback: a status other than SUCCESS
// is logged, since there is no OpenCV Manager to install here.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
	protected Context mAppContext;

	public BaseLoaderCallback(Context context) {
		mAppContext = context;
	}

	@Override
	public void onManagerConnected(int status) {
		// OpenCV's own class shows a dialog for failures instead of only logging.
		if (status != SUCCESS) {
			Log.e("OpenCVLoader", "OpenCV loading failed, status " + status);
		}
	}
}
