// Stand-in for the OpenCV Android glue's loader: it loads the OpenCV natives of the
// org.bytedeco:opencv package for this machine and says whether it could.
package org.opencv.android;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {
	/**
	 * OpenCV's class also offers initAsync, absent here.
	 */
	public static boolean initDebug() {
		try {
			Loader.load(opencv_java.class);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
