/*
 * Shows the camera preview in a SurfaceView after a subclass has filtered each frame.
 * surfaceCreated opens the front or back camera, attaches the preview callback and starts a worker
 * thread running run; surfaceChanged picks the preview size. The callback stores each frame in
 * mFrame and notifies the worker. The worker processes the frame under this object's lock, mirrors
 * and scales it in self mode, keeps it in mBitmap and messages postHandler so that onDraw paints
 * it centred. surfaceDestroyed clears mThreadRun, releases the camera and wakes the worker so it
 * can exit.
 */
package com.brilavik.beautiecam.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brilavik.beautiecam.share.SharedVariable;

import java.util.List;

public abstract class CameraViewOtherBase extends SurfaceView implements SurfaceHolder.Callback,
        Runnable {

    private SurfaceHolder mHolder;
    private Camera mCamera;
    private boolean mThreadRun;
    private byte[] mFrame;
    private int mFrameWidth = 0;
    private int mFrameHeight = 0;
    private boolean mselfMode = false;
    private Bitmap mBitmap = null;
    private Handler mhandler = null;
    /**
     * Set on the first preview frame so the external handler gets its what = 1 message only once
     * per view.
     */
    private boolean mNotiFlag = false;
    /**
     * Surface-to-preview size ratios from surfaceChanged; y, the height ratio, scales self-mode
     * frames and their draw position.
     */
    private double x;
    private double y;

    private final Paint mStyle;
    
    /**
     * Bound to the looper of the thread that constructs the view; the worker sends a message here
     * after each frame so that invalidate runs on that thread instead of the worker.
     */
    private Handler postHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            invalidate(); 
        }   
    };    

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

    public Camera getmCamera() {
        return mCamera;
    }

    public void setmCamera(Camera mCamera) {
        this.mCamera = mCamera;
    }

    public int getFrameWidth() {
        return mFrameWidth;
    }

    public int getFrameHeight() {
        return mFrameHeight;
    }

    /**
     * Passing false detaches the preview callback so no more frames reach the worker, and true
     * reattaches it; without an open camera it does nothing.
     */
    public void setCallbackEnable(boolean bstart) {
        if (bstart == false) {
            if (mCamera != null)
                mCamera.setPreviewCallback(null);
        } else {
            if (mCamera != null)
                mCamera.setPreviewCallback(mPreviewCallback);
        }
    }    

    public CameraViewOtherBase(Context context) {
        super(context);
        // Without this, a SurfaceView does not get onDraw called.
        setWillNotDraw(false);
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mStyle = new Paint();
        mStyle.setARGB(255,255,255,255);
    }

    public void surfaceChanged(SurfaceHolder _holder, int format, int width, int height) {

        // Acts only once the camera is open; otherwise the frame size stays 0x0.
        if (mCamera != null) {
            Parameters params = mCamera.getParameters();
            Size optCameraSize = getBestPreviewSize(width, height);
            if (optCameraSize != null) {
                mFrameWidth = optCameraSize.width;
                mFrameHeight = optCameraSize.height;
                // For example, a 1080x1920 surface with a 640x480 preview gives y = 4.
                x = (double) width / mFrameWidth;
                y = (double) height / mFrameHeight;
                // set preview size
                params.setPreviewSize(mFrameWidth, mFrameHeight);

                try {
                    mCamera.setParameters(params);
                    mCamera.startPreview();
                } catch (Exception e) {
                    // Retries a landscape surface once with width and height swapped.
                    if (width > height) surfaceChanged(_holder, format, height, width);
                }
            }
        }

    }

    public void surfaceCreated(SurfaceHolder holder) {
        // If no camera could be opened, setPreviewDisplay on null throws, the catch ignores it,
        // and no worker thread starts.
        changeFrontCameraMode();
        try {
            mCamera.setPreviewDisplay(mHolder);
            setCallbackEnable(true);
            (new Thread(this)).start();
        } catch (Exception e) {
        }
    }

    /**
     * Clearing the flag first, then waking the worker, lets it exit after its current frame. The
     * lock keeps the camera from being released mid-frame.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {

        mThreadRun = false;

        if (mCamera != null) {
            synchronized (this) {
                if (mBitmap != null) {
                    mBitmap.recycle();
                    mBitmap = null;
                }
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }
        }
        synchronized (this) {
            notify();
        }

    }

    protected abstract Bitmap processFrame(byte[] data);

    public void run() {

        // The loop runs until surfaceDestroyed clears this flag.
        mThreadRun = true;

        while (mThreadRun) {
            Bitmap bmp = null;

            synchronized (this) {
                try {
                    // Waits for the notify from onPreviewFrame. The lock is held from waking until
                    // processFrame finishes, so the camera callback, CameraViewOther's buffer
                    // reset and the camera release all wait meanwhile.
                    this.wait();
                    // surfaceDestroyed wakes the thread to end it.
                    if (!mThreadRun) break;
                    bmp = processFrame(mFrame);
                    // Self mode mirrors horizontally on API 15 and later and flips vertically
                    // before that, then scales both axes by y so the frame height fills the
                    // surface; for example, a 640x480 frame with y = 2 becomes 1280x960.
                    if (isMselfMode()) {
                        Matrix matrix = new Matrix();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                            matrix.setScale(-1, 1);
                        else
                            matrix.setScale(1, -1);
                        
                        matrix.postScale((float)y, (float)y);
                        bmp = Bitmap.createBitmap(bmp, 0, 0, mFrameWidth, mFrameHeight, matrix,
                                true);
                    }                   
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Assigned after the lock is released; onDraw reads it on the handler's thread.
            mBitmap = bmp;
            
            Message msg = postHandler.obtainMessage();   
            postHandler.sendMessage(msg);             
        }

    }

    PreviewCallback mPreviewCallback = new PreviewCallback() {

        public void onPreviewFrame(byte[] frame, Camera arg1) {
            synchronized (CameraViewOtherBase.this) {
                // Only the latest frame is kept. If the worker is not waiting when notify fires,
                // nobody wakes, and the next frame overwrites this one before it is processed.
                mFrame = frame;
                CameraViewOtherBase.this.notify();
                // First frame only: tells the external handler, with what = 1, that preview has
                // started.
                if (mNotiFlag == false) {
                    mNotiFlag = true;
                    if (mhandler != null) {
                        Message msg = mhandler.obtainMessage();
                        msg.what = 1;
                        mhandler.sendMessage(msg);
                    }
                }

            }

        }
    };

    /**
     * Opens the camera for the current self mode; it must run before anything reads mCamera.
     */
    public void changeFrontCameraMode() {
        if (!SharedVariable.getInstance().isBelow_gingerbread()) {
            // 2 selects the front camera, any other value the back camera
            if (isMselfMode()) {
                mCamera = openFrontFacingCameraGingerbread(mCamera, 2);
            } else {
                mCamera = openFrontFacingCameraGingerbread(mCamera, 1);
            }
        } else {
            // old versions of Android don't support Camera.open(cameraid)
            mCamera = Camera.open();
            Camera.Parameters p = mCamera.getParameters();
            if (isMselfMode()) {
                // Selects the camera through the "camera-id" parameter, using the same 2 for self
                // mode and 1 otherwise.
                p.set("camera-id", 2);
            } else {
                p.set("camera-id", 1);
            }

            mCamera.setParameters(p);
        }
    }
    
    /**
     * Returns the largest supported preview size, by area, that fits within width and height; ties
     * keep the earlier entry, and null means none fits. For a 1280x720 surface with 1920x1080,
     * 1280x720 and 640x480 supported, 1280x720 (921600 pixels) wins over 640x480 (307200).
     */
    private Size getBestPreviewSize(int width, int height) {
        Size result = null;
        if (mCamera==null) return result;
        Camera.Parameters p = mCamera.getParameters();
        for (Size size : p.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea)
                        result = size;
                }
            }
        }

        return result;
    }    
    
    /**
     * Among sizes whose width/height ratio is within 0.05 of targetRatio, returns the one whose
     * height is closest to targetHeight, keeping the first on ties. For ratio 1.333 and height
     * 500, 640x480 (diff 20) beats 800x600 (diff 100), while 1280x720 (ratio 1.778) is skipped.
     */
    private Size getCameraPreviewSize(List<Size> previewSizes, int targetPreviewWidth,
            int targetPreviewHeight, double targetRatio, int targetHeight) {
        final double ASPECT_TOLERANCE = 0.05;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Try to find an size match aspect ratio and size
        for (Size size : previewSizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        return optimalSize;
    }    

    /**
     * Returns null without a camera; otherwise returns the supported picture sizes after
     * checkSupportedPictureSizeAtPreviewSize has filtered them in place.
     */
    private List<Size> getSupportedPictureSizes() {
        List<Size> pictureSizes = null;        
        if (mCamera==null) return pictureSizes;

        pictureSizes = mCamera.getParameters().getSupportedPictureSizes();
        checkSupportedPictureSizeAtPreviewSize(pictureSizes);
        return pictureSizes;
    }    
    
    /**
     * Removes each picture size whose aspect ratio is not within 0.05 of some preview size's
     * ratio; walking backwards keeps the indices still to visit valid after a removal. For
     * example, a 4000x3000 picture (1.333) stays if 640x480 is a preview size.
     */
    private void checkSupportedPictureSizeAtPreviewSize(List<Size> pictureSizes) {
        List<Size> previewSizes = mCamera.getParameters().getSupportedPreviewSizes();
        for (int i = pictureSizes.size() - 1; i >= 0; i--) {
            final Size pictureSize = pictureSizes.get(i);
            final double pictureRatio = (double)pictureSize.width/pictureSize.height;
            boolean isUsablePicture = false;
            for (int j = previewSizes.size() - 1; j >= 0; j--) {
                final Size previewSize = previewSizes.get(j);
                final double previewRatio = (double)previewSize.width/previewSize.height;
                final double ASPECT_TOLERANCE = 0.05;
                if (Math.abs(pictureRatio - previewRatio) < ASPECT_TOLERANCE) {
                    isUsablePicture = true;
                    break;
                }
            }
            if (!isUsablePicture) pictureSizes.remove(i);
        }
    }    

    @SuppressLint("NewApi")
    private Camera openFrontFacingCameraGingerbread(Camera cam, int type) {
        int cameraId = 0;
        int cameraCount = 0;
        CameraInfo cameraInfo = new CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (type == 2) {
                if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    try {
                        cameraId = camIdx;
                        cam = Camera.open(cameraId);
                        return cam;
                    } catch (RuntimeException e) {
                        Log.e(SharedVariable.getInstance().getmLogTagName(),
                                "Camera failed to open: " + e.getLocalizedMessage());
                    }
                }
            } else {
                if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                    try {
                        cameraId = camIdx;
                        cam = Camera.open(cameraId);
                        return cam;
                    } catch (RuntimeException e) {
                        Log.e(SharedVariable.getInstance().getmLogTagName(),
                                "Camera failed to open: " + e.getLocalizedMessage());
                    }
                }
            }
        }
        return cam;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Draws nothing until the worker has produced a frame.
        if (mBitmap != null && canvas!=null) {
            canvas.drawColor(Color.BLACK);
            if (isMselfMode()) {               
                // Centres the scaled self-mode bitmap; offsets go negative when it is larger than
                // the canvas, so a 1280-pixel-wide bitmap on a 1080-pixel canvas starts at x =
                // -100 and loses 100 pixels on each side.
                canvas.drawBitmap(mBitmap, (canvas.getWidth()-(int)(getFrameWidth()*y))/2, (canvas.getHeight()-(int)(getFrameHeight()*y))/2, null);
            } else {
                // The other mode draws the frame at its preview size, centred without scaling.
                canvas.drawBitmap(mBitmap, (canvas.getWidth()-getFrameWidth())/2, (canvas.getHeight()-getFrameHeight())/2, null);
            }
        }
    }
    
    /**
     * Returns true once takePicture has been requested on an open camera, not when the picture
     * arrives; the image is delivered only to the JPEG callback.
     */
    public boolean capture(PictureCallback handler) {
        boolean imageCaptureStatus = false;
        if (mCamera != null) {
            mCamera.takePicture(null, null, handler);
            imageCaptureStatus = true;
        }
        return imageCaptureStatus;
    }      
}
