// Stand-in for the OpenCV Android glue's loader callback (the OpenCV Manager app does not exist
// here; the natives come from the org.bytedeco:opencv package).
package org.opencv.android;

public interface LoaderCallbackInterface {
	int SUCCESS = 0;

	/**
	 * OpenCV's interface also declares onPackageInstall and more status codes.
	 */
	void onManagerConnected(int status);
}
