// Stand-in for the OpenCV Android glue's bitmap conversions, whose JNI calls don't exist on the
// JVM. It hands on to the org.bytedeco:opencv Mat API: bitmapToMat gives a CV_8UC4 Mat in R,G,B,A
// order; matToBitmap writes a CV_8UC1, CV_8UC3 or CV_8UC4 Mat into a bitmap of its size.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
	/**
	 * OpenCV's class also has overloads taking an alpha premultiply flag; only these two-argument
	 * forms exist here.
	 */
	public static void bitmapToMat(Bitmap bmp, Mat mat) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] data = new byte[pixels.length * 4];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			data[i * 4] = (byte) (p >> 16);
			data[i * 4 + 1] = (byte) (p >> 8);
			data[i * 4 + 2] = (byte) p;
			data[i * 4 + 3] = (byte) (p >>> 24);
		}
		mat.create(height, width, CvType.CV_8UC4);
		mat.put(0, 0, data);
	}

	public static void matToBitmap(Mat mat, Bitmap bmp) {
		int width = mat.cols();
		int height = mat.rows();
		int channels = mat.channels();
		// The bitmap's config is not checked, while OpenCV's native code accepts only ARGB_8888
		// and RGB_565 bitmaps.
		if (mat.depth() != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4)
				|| width != bmp.getWidth() || height != bmp.getHeight()) {
			throw new IllegalArgumentException("Mat of type " + CvType.typeToString(mat.type()) + " and size "
					+ width + "x" + height + " does not fit a " + bmp.getWidth() + "x" + bmp.getHeight() + " bitmap");
		}
		byte[] data = new byte[width * height * channels];
		Mat source = mat.isContinuous() ? mat : mat.clone();
		source.get(0, 0, data);
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int r = data[i * channels] & 0xff;
			int g = channels == 1 ? r : data[i * channels + 1] & 0xff;
			int b = channels == 1 ? r : data[i * channels + 2] & 0xff;
			int a = channels == 4 ? data[i * channels + 3] & 0xff : 0xff;
			pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
		}
		bmp.setPixels(pixels, 0, width, 0, 0, width, height);
	}
}
