/*
 * Turns each raw camera preview frame into a filtered four-channel bitmap and can composite a
 * chosen background overlay onto it. The base class's worker thread calls processFrame with
 * YUV420sp bytes. processFrame copies them into mYuv, whose top rows mGraySubmat share as the luma
 * plane. A filter picked by the shared filter type then writes mRgba, and DrawBackGroundImage
 * blends the overlay into mRgba in place. surfaceChanged must run before any frame so that the
 * Mats exist, and run releases them once the loop ends. getTake_PictureBitmap reads mRgba under
 * the same lock.
 */
package com.brilavik.beautiecam.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.brilavik.beautiecam.share.SharedVariable;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CameraView extends CameraViewBase {

	/**
	 * Single-channel YUV420sp buffer, with the frame height plus half again as rows and the frame
	 * width as columns.
	 */
	private Mat mYuv;
	/**
	 * View on the first frame-height rows of mYuv (the luma plane) that shares its memory, so
	 * filters that write into it also change mYuv.
	 */
	private Mat mGraySubmat;
	/**
	 * Four-channel output of the current filter, reused on every frame and read by
	 * getTake_PictureBitmap.
	 */
	private Mat mRgba;
	/**
	 * Overlay cached for mPrevIndex; it is replaced by a scaled copy once it has been resized to
	 * the frame.
	 */
	private Bitmap mBitmap = null;
	/**
	 * Background index the cache was loaded for; its start value forces a load on the first index
	 * other than -1.
	 */
	private int mPrevIndex = -1;
	private Bitmap mMask = null;

	/**
	 * Self mode and the handler are set before the surface exists, because surfaceCreated reads
	 * self mode to choose the camera.
	 */
	public CameraView(Context context, boolean isSelf, Handler handler) {
		super(context);
		setMselfMode(isSelf);
		setMhandler(handler);
	}

	@Override
	public void run() {
		// Returns only after the base loop stops on surface destruction; the lock keeps the
		// release from overlapping getTake_PictureBitmap.
		super.run();

		synchronized (this) {
			// Explicitly deallocate Mats
			if (mYuv != null)
				mYuv.release();
			if (mRgba != null)
				mRgba.release();
			if (mGraySubmat != null)
				mGraySubmat.release();

			mYuv = null;
			mRgba = null;
			mGraySubmat = null;
		}
	}

	@Override
	protected Bitmap processFrame(byte[] data) {

		// Copies the whole frame from row 0; the data holds width x height x 1.5 bytes, e.g.
		// 640x480 gives 460800.
		mYuv.put(0, 0, data);

		// Unknown filter values reach the default branch, which behaves like case 0.
		switch (SharedVariable.getInstance().getFilterType()) {

		// none
		case 0:
			Imgproc.cvtColor(mYuv, mRgba, Imgproc.COLOR_YUV420sp2RGB, 4);
			DrawBackGroundImage(mRgba);
			break;
		// Grayscale
		case 1:
			// Grayscale converts the luma plane directly, so no YUV color conversion is needed.
			Imgproc.cvtColor(mGraySubmat, mRgba, Imgproc.COLOR_GRAY2BGRA, 4);
			DrawBackGroundImage(mRgba);
			break;
		case 2: // dark yellow
			// Tint filters (cases 2 to 4) add a solid color bitmap to the RGB frame, each with its
			// own color. Core.add saturates, so with rgb(30,30,0) a red value of 240 becomes 255
			// instead of wrapping.
			Mat mRgba_col = new Mat();
			Imgproc.cvtColor(mYuv, mRgba_col, Imgproc.COLOR_YUV420sp2RGB, 4);
			// create yellow colored image
			Bitmap tpColor = SharedVariable.getInstance().getColorType(
					Color.rgb(30, 30, 0), mRgba_col.cols(),
					mRgba_col.rows());
			Mat colorDest = new Mat();
			Utils.bitmapToMat(tpColor, colorDest);

			Core.add(colorDest, mRgba_col, mRgba);
			DrawBackGroundImage(mRgba);
			break;
		case 3: // dark blue
			Mat mRgba_bl = new Mat();
			Imgproc.cvtColor(mYuv, mRgba_bl, Imgproc.COLOR_YUV420sp2RGB, 4);
			// create blue colored image
			Bitmap tpcolor = SharedVariable.getInstance().getColorType(
					Color.rgb(0, 0, 20), mRgba_bl.cols(),
					mRgba_bl.rows());
			Mat bcolordest = new Mat();
			Utils.bitmapToMat(tpcolor, bcolordest);

			Core.add(bcolordest, mRgba_bl, mRgba);
			DrawBackGroundImage(mRgba);
			break;
		case 4: // dark red
			Mat mRgba_red = new Mat();
			Imgproc.cvtColor(mYuv, mRgba_red, Imgproc.COLOR_YUV420sp2RGB, 4);
			// create red colored image
			Bitmap red = SharedVariable.getInstance().getColorType(
					Color.rgb(20, 0, 0), mRgba_red.cols(),
					mRgba_red.rows());
			Mat desr = new Mat();
			Utils.bitmapToMat(red, desr);

			Core.add(desr, mRgba_red, mRgba);
			DrawBackGroundImage(mRgba);
			break;
		case 5: // sketch filter
			Mat kernel = new Mat();

			// An empty kernel makes OpenCV use a 3x3 rectangle, and the gradient (dilation minus
			// erosion) is bright at edges and near 0 in flat areas. The inversion then gives dark
			// strokes on white. This overwrites mYuv's luma, which the next frame refills.
			Imgproc.morphologyEx(mGraySubmat, mGraySubmat, Imgproc.MORPH_GRADIENT, kernel);
			Core.bitwise_not(mGraySubmat, mGraySubmat);

			Imgproc.cvtColor(mGraySubmat, mRgba, Imgproc.COLOR_GRAY2BGRA, 4);
			DrawBackGroundImage(mRgba);
			break;
		case 6: // color black shinning
			Mat kernel_for_sketch = new Mat();
			Mat mRgba_for_sketch = new Mat();
			// The color is taken before mGraySubmat is changed below, because it shares mYuv's
			// luma plane.
			Imgproc.cvtColor(mYuv, mRgba_for_sketch, Imgproc.COLOR_YUV420sp2RGB,
					4);

			Mat meanType = new Mat(mRgba_for_sketch.rows(),
					mRgba_for_sketch.cols(), CvType.CV_8UC4);
			// Adds 150 to the first three channels and 0 to alpha with saturation, e.g. 90 becomes
			// 240 and 120 becomes 255, which gives a washed-out color layer.
			meanType.setTo(new Scalar(150.0, 150.0, 150.0));
			Core.add(mRgba_for_sketch, meanType, mRgba_for_sketch);

			Imgproc.morphologyEx(mGraySubmat, mGraySubmat, Imgproc.MORPH_GRADIENT,
					kernel_for_sketch);
			Core.bitwise_not(mGraySubmat, mGraySubmat);

			Imgproc.cvtColor(mGraySubmat, mRgba, Imgproc.COLOR_GRAY2BGRA, 4);

			// ANDing with the white-background sketch keeps the bright color away from edges and
			// darkens the strokes.
			Core.bitwise_and(mRgba, mRgba_for_sketch, mRgba);
			DrawBackGroundImage(mRgba);
			break;
		case 7: //midnight
			Mat midnight = new Mat(mGraySubmat.rows(), mGraySubmat.cols(), CvType.CV_8UC1);
			Mat desr_midnight = new Mat(mGraySubmat.rows(),
					mGraySubmat.cols(), CvType.CV_8UC1);
			midnight.setTo(new Scalar(1.0, 1.0, 1.0, 1.0));

			// With a matrix of ones and scale 2.5 this just brightens by 2.5 with saturation: 80
			// becomes 200, and 102 or more becomes 255.
			Core.multiply(mGraySubmat, midnight, desr_midnight, 2.5);
			Imgproc.GaussianBlur(mGraySubmat, mGraySubmat, new Size(7, 7), 0, 0);
			// A pixel becomes 255 when it exceeds the mean of its 11×11 neighbourhood minus 4,
			// otherwise 0.
			Imgproc.adaptiveThreshold(mGraySubmat, mGraySubmat, 255.0,
					Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 11, 4);

			// The binary mask zeroes the brightened luma at edges, and the single-channel result
			// is then expanded to four channels in place.
			Core.bitwise_and(mGraySubmat, desr_midnight, mRgba);
			Imgproc.cvtColor(mRgba, mRgba, Imgproc.COLOR_GRAY2BGRA, 4);
			DrawBackGroundImage(mRgba);
			break;
		case 8: // cartoon filter
			Mat mRgba_car = new Mat();
			// The color is taken before blurring mGraySubmat, which would otherwise change the
			// luma used for the conversion.
			Imgproc.cvtColor(mYuv, mRgba_car, Imgproc.COLOR_YUV420sp2RGB, 4);

			Imgproc.GaussianBlur(mGraySubmat, mGraySubmat, new Size(7, 7), 0, 0);
			Imgproc.adaptiveThreshold(mGraySubmat, mGraySubmat, 255.0,
					Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 11, 4);

			Imgproc.cvtColor(mGraySubmat, mRgba, Imgproc.COLOR_GRAY2BGRA, 4);

			// AND with the 0/255 edge image blacks out edge pixels and leaves the rest of the
			// color frame unchanged.
			Core.bitwise_and(mRgba, mRgba_car, mRgba);
			DrawBackGroundImage(mRgba);
			break;
		case 9: //Freckle
			Mat kernel_fle = new Mat();

			// Same gradient as the sketch filter but without inversion, so edges show light on
			// black.
			Imgproc.morphologyEx(mGraySubmat, mGraySubmat, Imgproc.MORPH_GRADIENT, kernel_fle);
			Imgproc.cvtColor(mGraySubmat, mRgba, Imgproc.COLOR_GRAY2BGRA, 4);
			DrawBackGroundImage(mRgba);
			break;
		default:
			Imgproc.cvtColor(mYuv, mRgba, Imgproc.COLOR_YUV420sp2RGB, 4);
			DrawBackGroundImage(mRgba);
			break;
		}

		// matToBitmap needs equal sizes; every branch leaves mRgba at frame width by frame height,
		// since YUV420sp conversion yields two thirds of mYuv's rows.
		Bitmap bmp = Bitmap.createBitmap(getFrameWidth(), getFrameHeight(),
				Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(mRgba, bmp);
		if (bmp == null) {
			bmp.recycle();
			bmp = null;
		}

		return bmp;
	}

	@Override
	public void surfaceChanged(SurfaceHolder _holder, int format, int width,
			int height) {
		// The base call chooses the preview size first, and the Mats below are sized from it. They
		// are built under the lock so the worker thread never sees a half-built set.
		super.surfaceChanged(_holder, format, width, height);
		synchronized (this) {
			// For example, a 640x480 preview gives 720 rows by 640 columns.
			mYuv = new Mat(getFrameHeight() + getFrameHeight() / 2,
					getFrameWidth(), CvType.CV_8UC1);

			mGraySubmat = mYuv.submat(0, getFrameHeight(), 0, getFrameWidth());

			mRgba = new Mat();
		}
	}

	
	public Bitmap getBackGroundBitmap(int index) {
		Bitmap bit = null;
		// -1 means no background and returns null; any other index selects a resource id from the
		// shared table.
		if (index != -1) {
			bit = BitmapFactory.decodeResource(getResources(), SharedVariable
					.getInstance().getCamera_image_background(index));
			// In self mode the worker mirrors the finished frame, so the overlay is mirrored in
			// advance to end up the right way round.
			if (isMselfMode()) {
				Matrix matrix = new Matrix();
				matrix.setScale(-1, 1);
				matrix.postRotate(0);
				bit = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(),
						matrix, true);
			}
		}
		return bit;
	}

	/**
	 * Mask counterpart of getBackGroundBitmap, decoded from the mask table and mirrored the same
	 * way.
	 */
	public Bitmap getBackGroundMaskBitmap(int index) {
		Bitmap bit = null;
		if (index != -1) {
			bit = BitmapFactory.decodeResource(getResources(), SharedVariable
					.getInstance().getCamera_maskimage_background(index));
			if (isMselfMode()) {
				Matrix matrix = new Matrix();
				matrix.setScale(-1, 1);
				matrix.postRotate(0);
				bit = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(),
						matrix, true);
			}
		}
		return bit;
	}

	/**
	 * Synchronized with the worker so the frame is not read while it is being replaced. Returns
	 * null before the first surface change or after run releases the Mats, and the copy is not
	 * mirrored.
	 */
	public synchronized Bitmap getTake_PictureBitmap() {
		if (mRgba != null && !mRgba.empty()) {
			Bitmap bmp = Bitmap.createBitmap(getFrameWidth(), getFrameHeight(),
					Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(mRgba, bmp);
			if (bmp != null) {
				return bmp;
			}
		}
		return null;
	}

	/**
	 * Overlays the selected background onto src in place: pixels are kept where the mask is white
	 * and zeroed where it is black, then the overlay is added with saturation.
	 */
	public void DrawBackGroundImage(Mat src){
	   	if(src!=null){
	   		int index = SharedVariable.getInstance().getBackgroundType();
		   	if(index != -1){
		   		// Reloads only when the index changes. If either decode or conversion yields null,
		   		// nothing is drawn until the index changes again, because mPrevIndex is still
		   		// updated below.
		   		if(mPrevIndex != index){
		   			mBitmap = getBackGroundBitmap(index);
					mMask = getBackGroundMaskBitmap(index);

					if ((mBitmap != null) && (mMask != null)) {

						mBitmap = SharedVariable.getInstance()
								.JPEGtoRGB888(mBitmap);
						mMask = SharedVariable.getInstance().JPEGtoRGB888(
								mMask);

						if ((mBitmap != null) && (mMask != null)) {
							Mat mask = null;
							Mat merged = new Mat(src.rows(),
									src.cols(), CvType.CV_8UC4);
							Mat res = new Mat(src.rows(), src.cols(),
									CvType.CV_8UC4);
							// A mismatched mask is rescaled to the frame and the scaled copy
							// replaces mMask, so later frames take the equal-size path.
							if (src.cols() == mMask.getWidth()
									&& src.rows() == mMask.getHeight()) {
								mask = new Mat();
								Utils.bitmapToMat(mMask, mask);

								Core.bitwise_and(src, mask, merged);

							} else {

								mMask = Bitmap.createScaledBitmap(mMask,
										src.cols(), src.rows(), true);
								mask = new Mat();
								Utils.bitmapToMat(mMask, mask);
								Core.bitwise_and(src, mask, merged);
							}

							if (src.cols() == mBitmap.getWidth()
									&& src.rows() == mBitmap.getHeight()) {

								Mat temp = new Mat();
								Utils.bitmapToMat(mBitmap, temp);
								Core.add(merged, temp, res);

							} else {
								mBitmap = Bitmap.createScaledBitmap(mBitmap,
										src.cols(), src.rows(),
										true);
								Mat temp = new Mat();
								Utils.bitmapToMat(mBitmap, temp);
								Core.add(merged, temp, res);
							}
							// res is written back into src so the caller's mRgba holds the
							// composite.
							res.copyTo(src);
						}
					}
		   		}
		   		else{
		   			// Cached path: the same compositing with the bitmaps already loaded for this
		   			// index.
		   			if ((mBitmap != null) && (mMask != null)) {
						Mat mask = null;
						Mat merged = new Mat(src.rows(), src.cols(),
								CvType.CV_8UC4);
						Mat res = new Mat(src.rows(), src.cols(),
								CvType.CV_8UC4);
						if (src.cols() == mMask.getWidth()
								&& src.rows() == mMask.getHeight()) {
							mask = new Mat();
							Utils.bitmapToMat(mMask, mask);

							Core.bitwise_and(src, mask, merged);

						} else {

							mMask = Bitmap.createScaledBitmap(mMask, src.cols(),
									src.rows(), true);
							mask = new Mat();
							Utils.bitmapToMat(mMask, mask);
							Core.bitwise_and(src, mask, merged);
						}

						if (src.cols() == mBitmap.getWidth()
								&& src.rows() == mBitmap.getHeight()) {

							Mat temp = new Mat();
							Utils.bitmapToMat(mBitmap, temp);
							Core.add(merged, temp, res);

						} else {
							mBitmap = Bitmap.createScaledBitmap(mBitmap,
									src.cols(), src.rows(), true);
							Mat temp = new Mat();
							Utils.bitmapToMat(mBitmap, temp);
							Core.add(merged, temp, res);
						}
						res.copyTo(src);
					}
		   		}
			   
				// Set only for a real index, so turning the background off and back on to the same
				// one reuses the cache.
				mPrevIndex = index;
		   	}
	   	}
	   	
	}
}
