// Stand-in for the OpenCV Android glue's loader callback (the OpenCV Manager app does not exist
// here; the natives come from the org.bytedeco:opencv package).
package org.opencv.android;

public interface LoaderCallbackInterface {
	int SUCCESS = 0;
	int MARKET_ERROR = 2;
	int INIT_FAILED = 0xff;

	void onManagerConnected(int status);
}
