/*
 * Turns each NV21 camera preview frame into a filtered ARGB bitmap for the base view's worker
 * thread. surfaceChanged sizes three shared buffers to the chosen preview size. mYuv holds the raw
 * frame, mGraySubmat is a view onto its luminance rows, and mRgba receives each filter's result.
 * processFrame picks a filter from SharedVariable's filter type, and DrawBackGroundImage may then
 * blend an overlay picture into mRgba before it is copied out. The buffers are guarded by this
 * object's lock, which the base class holds during processFrame; run frees them after the loop
 * ends, and getTake_PictureBitmap copies the last result under the same lock.
 */
package com.brilavik.beautiecam.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

public class CameraViewOther extends CameraViewOtherBase {
    /**
     * Raw preview bytes laid out as frameHeight*3/2 rows of frameWidth single-byte pixels; for
     * example, a 640x480 preview gives 720 rows of 640.
     */
    private Mat mYuv;
    private Mat mRgba;
    /**
     * Shares memory with the first frameHeight rows of mYuv, so filters that write it in place
     * also overwrite the luminance inside mYuv until the next frame is copied in.
     */
    private Mat mGraySubmat;
    /**
     * Overlay picture and its mask, kept between frames and scaled to the frame size on first use;
     * mPrevIndex is the background type they were loaded for, and -1 means none yet.
     */
    private Bitmap mBitmap = null;
    private int mPrevIndex = -1;
    private Bitmap mMask=null;

    /**
     * Sets the mode and the handler in the constructor so they are in place before surfaceCreated
     * opens the camera according to the self mode.
     */
    public CameraViewOther(Context context, boolean bSelfCam, Handler handler) {
        super(context);
        setMselfMode(bSelfCam);
        setMhandler(handler);
    }

    @Override
    public void run() {
        super.run();

        synchronized (this) {
            // The processing loop has ended, so the frame buffers can be freed.
            if (mYuv != null)
                mYuv.release();
            if (mRgba != null)
                mRgba.release();
            if (mGraySubmat != null)
                mGraySubmat.release();
            // With the fields null, getTake_PictureBitmap reports that no frame is available.
            mYuv = null;
            mRgba = null;
            mGraySubmat = null;
        }

    }

    @Override
    protected Bitmap processFrame(byte[] data) {
        // Copies the whole frame, luminance followed by interleaved chroma, into mYuv, whose size
        // from surfaceChanged is frameWidth*frameHeight*3/2 bytes, the NV21 size at the chosen
        // preview size.
        mYuv.put(0, 0, data);
        Bitmap bmp = null;
        // The filter type selects one branch; any value outside 0..9 falls back to the same plain
        // colour conversion as case 0.
        int filterCode = SharedVariable.getInstance().getFilterType();
        switch (filterCode) {
        case 0:
            // Plain colour: converts NV21 to a 4-channel image.
            Imgproc.cvtColor(mYuv, mRgba, Imgproc.COLOR_YUV420sp2RGB, 4);
            DrawBackGroundImage(mRgba);
            break;
        case 1:
            // Grayscale: expands the luminance plane to four channels.
            Imgproc.cvtColor(mGraySubmat, mRgba, Imgproc.COLOR_GRAY2BGRA, 4);
            DrawBackGroundImage(mRgba);
            break;
        case 2:
            Mat src = new Mat();
            // Tint: adds the bitmap that getColorType returns for this colour and frame size to
            // the colour frame, pixel by pixel with saturation; if that bitmap holds (30,30,0), a
            // red value of 240 becomes 255 and 100 becomes 130.
            Imgproc.cvtColor(mYuv, src, Imgproc.COLOR_YUV420sp2RGB, 4);
            bmp = SharedVariable.getInstance().getColorType(Color.rgb(30, 30, 0), src.cols(),
                    src.rows());
            Mat destbmp = new Mat();
            Utils.bitmapToMat(bmp, destbmp);
            Core.add(destbmp, src, mRgba);
            DrawBackGroundImage(mRgba);                       
            break;
        // Cases 3 and 4 repeat case 2 with other colours passed to getColorType.
        case 3:
            Mat src1 = new Mat();
            Imgproc.cvtColor(mYuv, src1, Imgproc.COLOR_YUV420sp2RGB, 4);
            bmp = SharedVariable.getInstance().getColorType(Color.rgb(0, 0, 20), src1.cols(),
                    src1.rows());
            Mat destbmp1 = new Mat();
            Utils.bitmapToMat(bmp, destbmp1);
            Core.add(destbmp1, src1, mRgba);
            DrawBackGroundImage(mRgba);            
            break;
        case 4:
            Mat src2 = new Mat();
            Imgproc.cvtColor(mYuv, src2, Imgproc.COLOR_YUV420sp2RGB, 4);
            bmp = SharedVariable.getInstance().getColorType(Color.rgb(20, 0, 0), src2.cols(),
                    src2.rows());
            Mat destbmp2 = new Mat();
            Utils.bitmapToMat(bmp, destbmp2);
            Core.add(destbmp2, src2, mRgba);
            DrawBackGroundImage(mRgba);            
            break;
        case 5:
            Mat result1 = new Mat();
            // Morphological gradient (dilation minus erosion) of the luminance; an empty kernel
            // makes OpenCV use its default 3x3 rectangle, so flat areas become 0 and edges bright.
            Imgproc.morphologyEx(mGraySubmat, mGraySubmat, Imgproc.MORPH_GRADIENT, result1);
            // Inverting gives dark lines on white; for example, a gradient of 200 becomes 55 and a
            // flat area becomes 255.
            Core.bitwise_not(mGraySubmat, mGraySubmat);
            Imgproc.cvtColor(mGraySubmat, mRgba, Imgproc.COLOR_GRAY2BGRA, 4);
            DrawBackGroundImage(mRgba);
            break;
        case 6:
            Mat result = new Mat();
            Mat src3 = new Mat();
            Imgproc.cvtColor(mYuv, src3, Imgproc.COLOR_YUV420sp2RGB, 4);
            // Constant 150 in the first three channels and 0 in the fourth; adding it brightens
            // the colour frame with saturation, so a channel at 100 becomes 250 and one at 120
            // becomes 255.
            Mat lum = new Mat(src3.rows(), src3.cols(), CvType.CV_8UC4);
            lum.setTo(new Scalar(150, 150, 150));
            Core.add(src3, lum, src3);
            Imgproc.morphologyEx(mGraySubmat, mGraySubmat, Imgproc.MORPH_GRADIENT, result);
            Core.bitwise_not(mGraySubmat, mGraySubmat);
            Imgproc.cvtColor(mGraySubmat, mRgba, Imgproc.COLOR_GRAY2BGRA, 4);
             // ANDing with the inverted edge image keeps the brightened colour on flat areas,
             // where the mask is 255, and darkens it along edges.
             Core.bitwise_and(mRgba, src3, mRgba);                     
            DrawBackGroundImage(mRgba);
            break;
        case 7:
            // The work buffers take their size from mRgba. While mRgba is still the empty Mat from
            // surfaceChanged, for example when this is the first filter used, the sizes differ and
            // the frame yields null.
            if ((mRgba.width()!=mGraySubmat.width() ||
                    mRgba.height()!=mGraySubmat.height()))
                return null;
            Mat res = new Mat(mRgba.rows(),mRgba.cols(),CvType.CV_8UC1);
            Mat res8uc4 = new Mat(mRgba.rows(),mRgba.cols(),CvType.CV_8UC1);
            // Multiplying by a Mat of ones with scale 2.5 brightens the luminance with saturation:
            // 80 becomes 200 and 120 becomes 255.
            res.setTo(new Scalar(1,1,1,1));
            Core.multiply(mGraySubmat, res,res8uc4, 2.5);
            Imgproc.GaussianBlur(mGraySubmat, mGraySubmat, new Size(7,7),0,0);
            // Turns the blurred luminance into a 0/255 mask: a pixel becomes 255 only if it
            // exceeds the mean of its 11x11 neighbourhood minus 4.
            Imgproc.adaptiveThreshold(mGraySubmat, mGraySubmat, 255,Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 11, 4);                        
            // Keeps the brightened luminance where the mask is 255; the single-channel result is
            // then expanded to four channels in place.
            Core.bitwise_and(mGraySubmat, res8uc4, mRgba);
            Imgproc.cvtColor(mRgba, mRgba, Imgproc.COLOR_GRAY2BGRA, 4);
            DrawBackGroundImage(mRgba);
            break;
        case 8:
            Mat src5 = new Mat();
            // Colour copy of the frame that the thresholded luminance mask below cuts out.
            Imgproc.cvtColor(mYuv, src5, Imgproc.COLOR_YUV420sp2RGB, 4);                                                                       
            Imgproc.GaussianBlur(mGraySubmat, mGraySubmat, new Size(7,7),0,0);
            Imgproc.adaptiveThreshold(mGraySubmat, mGraySubmat, 255,Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 11, 4);
            Imgproc.cvtColor(mGraySubmat, mRgba, Imgproc.COLOR_GRAY2BGRA, 4);            
            // Gives a colour sketch: colour remains where the luminance passed the threshold and
            // turns black where it did not.
            Core.bitwise_and(mRgba, src5, mRgba);
            DrawBackGroundImage(mRgba);
            break;        
        case 9:
            Mat result2 = new Mat();
            // Like case 5 but without inversion, so edges are light on black.
            Imgproc.morphologyEx(mGraySubmat, mGraySubmat, Imgproc.MORPH_GRADIENT, result2);
            Imgproc.cvtColor(mGraySubmat, mRgba, Imgproc.COLOR_GRAY2BGRA, 4);
            DrawBackGroundImage(mRgba);
            break;              
        default:
            Imgproc.cvtColor(mYuv, mRgba, Imgproc.COLOR_YUV420sp2RGB, 4);
            DrawBackGroundImage(mRgba);
            break;
        }

        // mRgba must match this frame-sized bitmap for matToBitmap to succeed.
        bmp = Bitmap.createBitmap(getFrameWidth(), getFrameHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mRgba, bmp);
        if (bmp == null) {
            bmp.recycle();
            bmp = null;
        }

        return bmp;
    }

    @Override
    public void surfaceChanged(SurfaceHolder _holder, int format, int width, int height) {
        // super runs first because it sets the frame size these buffers use; the lock keeps the
        // worker from processing a frame while they are replaced.
        super.surfaceChanged(_holder, format, width, height);

        synchronized (this) {
            // initialize Mats before usage
            mYuv = new Mat(getFrameHeight() + getFrameHeight() / 2, getFrameWidth(), CvType.CV_8UC1);
            // submat copies no pixels; rows 0 to frameHeight of mYuv are the NV21 luminance plane.
            mGraySubmat = mYuv.submat(0, getFrameHeight(), 0, getFrameWidth());
            mRgba = new Mat();
        }
    }

    /**
     * Decodes the drawable resource that SharedVariable maps to this background type; -1 means no
     * background and returns null.
     */
    public Bitmap getBackGroundBitmap(int type) {
        Bitmap bit = null;
        if (type != -1) {
            bit = BitmapFactory.decodeResource(getResources(),
                    SharedVariable.getInstance().getCamera_image_background(type));
        }
        return bit;
    }
    
    /**
     * Mask counterpart of getBackGroundBitmap for the same type index.
     */
    public Bitmap getBackGroundMaskBitmap(int type) {
        Bitmap bit = null;
        if (type != -1) {
            bit = BitmapFactory.decodeResource(getResources(),
                    SharedVariable.getInstance().getCamera_maskimage_background(type));
        }
        return bit;
    }   

    /**
     * Copies the last filtered frame. The lock keeps it from being read mid-filter. Returns null
     * before the first filtered frame and once run has released the buffers.
     */
    public synchronized Bitmap getTake_PictureBitmap() {
        if (mRgba != null && !mRgba.empty()) {
            Bitmap bmp = Bitmap.createBitmap(getFrameWidth(), getFrameHeight(),
                    Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mRgba, bmp);
            if (bmp != null)
                return bmp;
        }
        return null;
    }

    /**
     * Blends the overlay into src in place: src is ANDed with the mask, the overlay is added, and
     * the sum is copied back. With a mask pixel of 255 and an overlay pixel of 0, the camera pixel
     * passes unchanged; with a mask of 0, the overlay pixel replaces it. The pictures are decoded
     * again only when the type differs from mPrevIndex.
     */
    public void DrawBackGroundImage(Mat src) {
        if (src!=null) {
            int type = SharedVariable.getInstance().getBackgroundType();
            if (type != -1) {
                if (mPrevIndex != type) {
                    mBitmap = getBackGroundBitmap(type);
                    mMask = getBackGroundMaskBitmap(type);
                    if (mBitmap != null && mMask != null) {
                        // Both pictures go through JPEGtoRGB888 before use; if either conversion
                        // yields null, this frame is left unblended.
                        mBitmap = SharedVariable.getInstance().JPEGtoRGB888(mBitmap);
                        mMask = SharedVariable.getInstance().JPEGtoRGB888(mMask);                       
                        if (mBitmap != null && mMask != null) {
                            Mat maskRes = new Mat(src.rows(), src.cols(), CvType.CV_8UC4);
                            Mat backgroundRes = new Mat(src.rows(), src.cols(), CvType.CV_8UC4);
                            // Scaling writes back into mMask, so later frames find a matching size
                            // and skip this step; mBitmap is handled the same way below.
                            if (src.cols()==mMask.getWidth() && src.rows()==mMask.getHeight()) {
                                Mat destMask = new Mat();
                                Utils.bitmapToMat(mMask, destMask);
                                Core.bitwise_and(src, destMask, maskRes);   
                            } else {
                                mMask = Bitmap.createScaledBitmap(mMask, src.cols(), src.rows(), true);
                                Mat destMask = new Mat();
                                Utils.bitmapToMat(mMask, destMask);
                                Core.bitwise_and(src, destMask, maskRes);                                  
                            }
                            if (src.cols()==mBitmap.getWidth() && src.rows()==mBitmap.getHeight()) {
                                Mat destBitmap = new Mat();
                                Utils.bitmapToMat(mBitmap, destBitmap);
                                Core.add(maskRes, destBitmap, backgroundRes);   
                            } else {
                                mBitmap = Bitmap.createScaledBitmap(mBitmap, src.cols(), src.rows(), true);
                                Mat destBitmap = new Mat();
                                Utils.bitmapToMat(mBitmap, destBitmap);
                                Core.add(maskRes, destBitmap, backgroundRes);                                  
                            }
                            // copyTo overwrites the caller's Mat, which is mRgba, so processFrame
                            // sees the blended result.
                            backgroundRes.copyTo(src);
                        }
                    }
                } else {
                    // Same blend using the cached pictures.
                    if (mBitmap != null && mMask != null) {
                        Mat maskRes = new Mat(src.rows(), src.cols(), CvType.CV_8UC4);
                        Mat backgroundRes = new Mat(src.rows(), src.cols(), CvType.CV_8UC4);
                        if (src.cols()==mMask.getWidth() && src.rows()==mMask.getHeight()) {
                            Mat destMask = new Mat();
                            Utils.bitmapToMat(mMask, destMask);
                            Core.bitwise_and(src, destMask, maskRes);   
                        } else {
                            mMask = Bitmap.createScaledBitmap(mMask, src.cols(), src.rows(), true);
                            Mat destMask = new Mat();
                            Utils.bitmapToMat(mMask, destMask);
                            Core.bitwise_and(src, destMask, maskRes);                                  
                        }
                        if (src.cols()==mBitmap.getWidth() && src.rows()==mBitmap.getHeight()) {
                            Mat destBitmap = new Mat();
                            Utils.bitmapToMat(mBitmap, destBitmap);
                            Core.add(maskRes, destBitmap, backgroundRes);   
                        } else {
                            mBitmap = Bitmap.createScaledBitmap(mBitmap, src.cols(), src.rows(), true);
                            Mat destBitmap = new Mat();
                            Utils.bitmapToMat(mBitmap, destBitmap);
                            Core.add(maskRes, destBitmap, backgroundRes);                                  
                        }
                        backgroundRes.copyTo(src);                        
                    }
                }               
                // Recorded even when loading failed, so a failed type is not retried on every
                // frame; the unchanged-type branch then finds null pictures and leaves src as it
                // is.
                mPrevIndex = type;
            }
        }
    }
}
