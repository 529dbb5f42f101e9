/*
 * Shows a camera preview on a SurfaceView and passes each frame through a subclass's processFrame
 * before drawing it. Surface callbacks drive the lifecycle: creation opens the front or back
 * camera and starts a worker thread on this object, and a size change picks the preview size.
 * Destruction stops the thread and releases the camera. The preview callback stores the newest
 * frame and notifies; the worker, waiting on the same monitor, processes it, mirrors and scales it
 * in self mode, and draws it centred horizontally. Processing holds the lock, so the callback
 * waits until the current frame is done.
 */
package com.brilavik.beautiecam.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brilavik.beautiecam.share.SharedVariable;

import java.util.List;

public abstract class CameraViewBase extends SurfaceView implements
		SurfaceHolder.Callback, Runnable {

	
	private Camera mCamera;
	private SurfaceHolder mHolder;
	private int mFrameWidth;
	private int mFrameHeight;
	/**
	 * Latest preview buffer, written by the preview callback and read by the worker, both under
	 * this object's lock.
	 */
	private byte[] mFrame;
	/**
	 * Cleared by surfaceDestroyed to end the worker loop.
	 */
	private boolean mThreadRun;
	private boolean mselfMode = false;
	/**
	 * Set after the first frame so that the handler gets only one message.
	 */
	private boolean mNotiFlag = false;
	private Handler mhandler = null;
	private int degree = 0;
	/**
	 * Surface-to-frame scale factors set in surfaceChanged; y scales the mirrored self-mode frame.
	 */
	private double x, y;

	
	public Handler getMhandler() {
		return mhandler;
	}

	public void setMhandler(Handler mhandler) {
		this.mhandler = mhandler;
	}
	
	public boolean isMselfMode() {
		return mselfMode;
	}

	public void setMselfMode(boolean mselfMode) {
		this.mselfMode = mselfMode;
	}

	/**
	 * Does nothing without an open camera; false stops frames from reaching the worker.
	 */
	public void setCallbackEnable(boolean bcallback) {
		if (!bcallback) {
			if (mCamera != null) {
				mCamera.setPreviewCallback(null);
			}
		} else {
			if (mCamera != null) {
				mCamera.setPreviewCallback(mPreviewCallback);
			}
		}
	}
	
	public Camera getmCamera() {
		return mCamera;
	}

	public void setmCamera(Camera mCamera) {
		this.mCamera = mCamera;
	}
	
	public CameraViewBase(Context context) {
		super(context);
		mFrameWidth = 0;
		mFrameHeight = 0;
		
		mHolder = getHolder();
		// Registers this view for its own surface lifecycle callbacks.
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
	}

	@Override
	public void run() {
		mThreadRun = true;		
		while (mThreadRun) {
			Bitmap bmp = null;

			synchronized (this) {
				try {
					// Each notify from the preview callback wakes one pass. A notify sent while
					// the thread is drawing outside the lock is lost, so the thread waits for the
					// next frame.
					wait();
					// surfaceDestroyed wakes the thread to end it.
					if (!mThreadRun) break;
					bmp = processFrame(mFrame);
					if (isMselfMode()) {
						Matrix matrix = new Matrix();
						// Mirrors horizontally, then scales both axes by surface height over frame
						// height; e.g. a 640x480 frame on a 960-pixel-tall surface becomes
						// 1280x960.
						matrix.postScale(-1, 1);
						matrix.postScale((float) y, (float) y);
						bmp = Bitmap.createBitmap(bmp, 0, 0, mFrameWidth,
								mFrameHeight, matrix, true);

					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (bmp != null) {
				Canvas canvas = mHolder.lockCanvas();
				if (canvas != null) {
					// Centred horizontally and drawn from the top; a bitmap wider than the canvas
					// gets a negative left offset.
					canvas.drawBitmap(bmp, (canvas.getWidth() - bmp.getWidth()) / 2, 0, null);
					mHolder.unlockCanvasAndPost(canvas);
				}
				// Each pass allocates a new bitmap, so it is recycled after posting.
				bmp.recycle();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder _holder, int format, int width,
			int height) {
		if (mCamera != null) {

			Camera.Parameters params = mCamera.getParameters();
			// The preview size is the largest supported one that fits inside the surface.
			Camera.Size optimalSize = getBestPreviewSize(width, height);
			if (optimalSize != null) {
				mFrameWidth = optimalSize.width;
				mFrameHeight = optimalSize.height;
				x = width / mFrameWidth;
				y = (double) height / (double) mFrameHeight;

				params.setPreviewSize(mFrameWidth, mFrameHeight);

				try {
					mCamera.setParameters(params);
					mCamera.startPreview();
				} catch (Exception e) {
					// If the camera rejects the parameters, a landscape surface's width and height
					// are retried swapped, once.
					if (width > height) surfaceChanged(_holder,format,height,width);
				}
			} else if (width > height) {
				surfaceChanged(_holder,format,height,width);
			}
		}
	}

	/**
	 * Among sizes whose aspect ratio is within 0.05 of targetRatio, picks the one whose height is
	 * closest to targetHeight, or null if none match. For a 4:3 target, 1280x720 (1.78) is
	 * skipped.
	 */
	private Camera.Size getCameraPreviewSize(
			List<Camera.Size> previewList, int targetPreviewWidth, int targetPreviewHeight,
			double targetRatio, int targetHeight) {
		double minDiff = Double.MAX_VALUE;
		Camera.Size mBestPreviewSize = null;
		for (Camera.Size size : previewList) {

			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > 0.05)
				continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				mBestPreviewSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}
		return mBestPreviewSize;
	}

	/**
	 * Returns the camera's picture sizes after removing those without a matching preview aspect
	 * ratio, or null when there is no camera.
	 */
	private List<Camera.Size> getSupportedPictureSizes() {

		if (mCamera == null) {
			return null;
		}
		Camera.Parameters params = mCamera.getParameters();
		List<Camera.Size> mSupportedPictureList = params.getSupportedPictureSizes();
		checkSupportedPictureSizeAtPreviewSize(mSupportedPictureList);

		return mSupportedPictureList;
	}

	/**
	 * Edits the list in place and drops each picture size whose ratio differs by 0.05 or more from
	 * every preview size. Walking from the end keeps removals from shifting indexes not yet
	 * visited.
	 */
	private void checkSupportedPictureSizeAtPreviewSize(
			List<Camera.Size> supportedPictureSizes) {

		final List<Camera.Size> supportedPreviewSizes = mCamera
				.getParameters().getSupportedPreviewSizes();

		int maxIndexOfPicture = supportedPictureSizes.size() - 1;

		for (int indexOfPicture = maxIndexOfPicture; - 1 < indexOfPicture; indexOfPicture--) {

			final Camera.Size pictureSize = supportedPictureSizes
					.get(indexOfPicture);
			final double pictureRatio = ((double) pictureSize.width)
					/ pictureSize.height;

			boolean isUsablePicture = false;

			int maxIndexOfPreview = supportedPreviewSizes.size() - 1;
			for (int indexOfPreview = maxIndexOfPreview; - 1 < indexOfPreview; indexOfPreview--) {
				final Camera.Size previewSize = supportedPreviewSizes
						.get(indexOfPreview);
				final double previewRatio = ((double) previewSize.width)
						/ previewSize.height;

				final double ratioTolerance = 0.05;
				if (Math.abs(pictureRatio - previewRatio) < ratioTolerance) {
					isUsablePicture = true;
					break;
				}
			} // inner for-loop

			if (!isUsablePicture) {
				supportedPictureSizes.remove(indexOfPicture);
			}

		} // outer for-loop
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The camera is opened before the callback is registered, since setCallbackEnable does
		// nothing without a camera.
		changeFrontCameraMode();
		try {
			setCallbackEnable(true);
			(new Thread(this)).start();

		} catch (Exception e) {
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared first so that the woken worker leaves its loop.
		mThreadRun = false;
		if (mCamera != null) {
			// The lock makes the release wait for a frame still inside processFrame.
			synchronized (this) {
				mCamera.stopPreview();
				setCallbackEnable(false);
				mCamera.release();
				mCamera = null;
			}		
		}
		synchronized (this) {
			// Wakes the worker even when no camera was open, so its thread can end.
			notify();
		}
	}

	/**
	 * The returned bitmap is drawn and then recycled by run, so implementations must return a new
	 * one for every call.
	 */
	protected abstract Bitmap processFrame(byte[] data);

	public int getFrameWidth() {
		return mFrameWidth;
	}

	public int getFrameHeight() {
		return mFrameHeight;
	}
	
	public void changeFrontCameraMode() {
		// When isBelow_gingerbread is false, cameras are searched by facing; otherwise the default
		// camera is opened and a "camera-id" parameter is set on it.
		if (!SharedVariable.getInstance().isBelow_gingerbread()) {

			// 2 selects the front camera, 1 the back camera
			if (isMselfMode()) {
				mCamera = openFrontFacingCameraGingerbread(mCamera, 2);
			} else {
				mCamera = openFrontFacingCameraGingerbread(mCamera, 1);
			}
		} else {
			mCamera = android.hardware.Camera.open();
			Camera.Parameters p = mCamera.getParameters();

			if (isMselfMode()) {
				p.set("camera-id", 2);
			} else {
				p.set("camera-id", 1);
			}
			mCamera.setParameters(p);
		}
	}

	/**
	 * Keeps only a reference to the camera's buffer and notifies the worker, blocking while the
	 * worker holds the lock. The handler receives one message with what 0 on this view's first
	 * frame.
	 */
	Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) { 
			
			synchronized (CameraViewBase.this) {
				mFrame = data;
				CameraViewBase.this.notify();

				if (mNotiFlag == false) {
					mNotiFlag = true;
					if (mhandler != null) {
						Message msg = mhandler.obtainMessage();
						msg.what = 0;
						mhandler.sendMessage(msg);
					}
				}
			}
			
		}
	};

	/**
	 * Returns the largest-area supported size whose width and height both fit, or null. For
	 * example, for 800x600 with 640x480 and 1280x720 offered, only 640x480 fits.
	 */
	private Camera.Size getBestPreviewSize(int width, int height) {

		Camera.Size result = null;
		if (mCamera != null) {
			Camera.Parameters p = mCamera.getParameters();
			for (Camera.Size size : p.getSupportedPreviewSizes()) {
				if (size.width <= width && size.height <= height) {
					if (result == null) {
						result = size;
					} else {
						int resultArea = result.width * result.height;
						int newArea = size.width * size.height;
						if (newArea > resultArea) {
							result = size;
						}
					}
				}
			}
			
		}
		return result;
	}

	/**
	 * Opens the first camera facing the requested way (2 for front, any other value for back).
	 * Open failures are logged and the search continues, and cam is returned unchanged if none
	 * opens.
	 */
	@SuppressLint("NewApi")
	private Camera openFrontFacingCameraGingerbread(Camera cam, int type) {

		int cameraCount = 0;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraCount = Camera.getNumberOfCameras();
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (type == 2) {
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					try {
						cam = Camera.open(camIdx);
						return cam;
					} catch (RuntimeException e) {
						Log.e(SharedVariable.getInstance().getmLogTagName(),
								"Camera failed to open: "
										+ e.getLocalizedMessage());
					}
				}
			} else {
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					try {
						cam = Camera.open(camIdx);
						return cam;
					} catch (RuntimeException e) {
						Log.e(SharedVariable.getInstance().getmLogTagName(),
								"Camera failed to open: "
										+ e.getLocalizedMessage());
					}
				}
			}
		}

		return cam;
	}

}
