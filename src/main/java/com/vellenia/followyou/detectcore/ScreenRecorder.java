/*
 * Mirrors a MediaProjection into an ImageReader and, on a background loop, turns frames into
 * Bitmaps for Detector. run calls start, and initEncoder builds the reader, the virtual display
 * and the capture thread. That thread calls startCapture until release clears mRunning. Label-1
 * detections, or failing those label-2 detections, are merged into one Rect and posted as a
 * FaceDetectedEvent; otherwise an empty event is posted.
 */
package com.vellenia.followyou.detectcore;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.util.Log;

import com.cv.tnn.model.Detector;
import com.cv.tnn.model.FrameInfo;
import com.vellenia.followyou.FollowyouApp;
import com.vellenia.followyou.activity.CameraActivity;
import com.vellenia.followyou.common.Constants;
import com.vellenia.followyou.event.FaceDetectedEvent;
import com.vellenia.followyou.event.RecoderStartEvent;
import com.vellenia.followyou.utils.ScreenSwitchUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ScreenRecorder implements Runnable {
    public static final String TAG = "录屏线程::";
    private VirtualDisplay mVirtualDisplay;
    /**
     * Written by start and release and read in the capture thread's loop condition, so the write
     * must be visible across threads.
     */
    private volatile boolean mRunning;
    ImageReader mImageReader;
    /**
     * Minimum gap in ms between capture starts; 80 limits the loop to about 12.5 frames per
     * second.
     */
    long capInv = 80;
    long lastCap;
    ScreenSwitchUtil instance;//监控旋转
    protected int mNothingTime = 0;

    public ScreenRecorder(MediaProjection mMediaProjection) {
        this.mMediaProjection = mMediaProjection;
    }

    private void initEncoder() {
        Log.d(TAG, "initEncoder()");
        // With maxImages 1 the reader holds a single frame, so each Image must be closed before
        // acquireLatestImage can return a newer one.
        mImageReader = ImageReader.newInstance(Constants.VIDEO_WIDTH, Constants.VIDEO_HEIGHT, PixelFormat.RGBA_8888, 1);
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenREC", Constants.VIDEO_WIDTH, Constants.VIDEO_HEIGHT, 1, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mImageReader.getSurface(), null, null);
        new Thread() {
            @Override
            public void run() {
                while (mRunning) {
                    // Sleeps only for the rest of the interval: with lastCap at 1000 and the clock
                    // at 1030 it sleeps 50 ms. lastCap starts at 0, so the first pass captures at
                    // once.
                    if (System.currentTimeMillis() - lastCap < capInv) {
                        //限制抓帧间隔
                        try {
                            sleep(capInv - (System.currentTimeMillis() - lastCap));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    lastCap = System.currentTimeMillis();
                    startCapture();
                }
                // The loop has ended, so no capture reads the reader any more.
                mImageReader.close();
            }
        }.start();
    }


    private void startCapture() {
        Image image = mImageReader.acquireLatestImage();//从ImageReader的队列里面获取视频中的一帧图片，因此下面就是图像格式的转换
        if (image == null)
            return;
        // Created lazily on the capture thread with the first frame, then reused for its
        // currOrientation.
        if (instance == null)
            instance = ScreenSwitchUtil.init(FollowyouApp.getInstans());
        int width = image.getWidth(); //图像的宽度
        int height = image.getHeight(); //图像的高度
        final Image.Plane[] planes = image.getPlanes(); //获取全部的颜色空间平面
        final ByteBuffer buffer = planes[0].getBuffer(); //获取第一个颜色空间平面
        int pixelStride = planes[0].getPixelStride(); //像素距离
        int rowStride = planes[0].getRowStride(); //图像像素行的距离
        int rowPadding = rowStride - pixelStride * width;//每行末尾的填充字节数
        // Example: width 540, pixelStride 4 and rowStride 2176 leave 16 padding bytes, or 4
        // pixels. The copy therefore goes into a 544-wide bitmap, and the next line crops it back
        // to 540.
        Bitmap bmp = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888); //填充的像素点也计入图像宽度，之后再裁掉
        bmp.copyPixelsFromBuffer(buffer); //把buffer转成图片
        bmp = Bitmap.createBitmap(bmp, 0, 0, width, height);
        if (instance.currOrientation != 0) {
            Matrix matrix = new Matrix();
            // currOrientation is taken as degrees about the centre; 90 or 270 swaps the result's
            // width and height, and on OutOfMemoryError the unrotated bitmap is kept.
            matrix.setRotate(instance.currOrientation, bmp.getWidth() / 2.0f, bmp.getHeight() / 2.0f);
            try {
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {
            }
        }
        // Closed only after copyPixelsFromBuffer has read the plane buffer, which also frees the
        // reader's single slot.
        image.close();
        if (bmp != null) {
            // While CameraActivity.isFristStart holds, every frame posts a RecoderStartEvent; this
            // class never clears the flag.
            if (CameraActivity.isFristStart) {
                //开启自拍
                EventBus.getDefault().post(new RecoderStartEvent());
            }
            selfBodyML(bmp);
        }
    }

    FaceDetectedEvent faceRectEvent = new FaceDetectedEvent(null,0);
    Map<Integer, Long> timeMaps = new HashMap<>();
    int outTimes =0;
    private float score_threshold = 0.5f;        //阈值（越大框越少）
    private float iou_threshold = 0.5f;         //IOU阈值

    /**
     * 图像处理
     *
     * @param bitmap
     */
    public void selfBodyML(Bitmap bitmap) {
        if (null == bitmap) {
            return;
        }

        FrameInfo[] frameInfos = Detector.detect(bitmap, score_threshold, iou_threshold);
        if (frameInfos.length > 0) {
            RectF leftMapRectf = null, rightMapRectf = null;
            int leftRects = 0, rightRects = 0;
            // 把同一标签的所有框合并成一个外接框
            for (int i = 0; i < frameInfos.length; i++) {
                if (frameInfos[i].getLabel() == 1) {
                    leftRects++;
                    RectF rectF = frameInfos[i].getRect();
                    // The first box of a label becomes the union, and later boxes only widen it:
                    // (10,20,50,80) then (30,10,70,60) give (10,10,70,80).
                    if (leftMapRectf == null) {
                        leftMapRectf = rectF;
                    } else {
                        if (leftMapRectf.left > rectF.left)
                            leftMapRectf.left = rectF.left;
                        if (leftMapRectf.top > rectF.top)
                            leftMapRectf.top = rectF.top;
                        if (leftMapRectf.right < rectF.right)
                            leftMapRectf.right = rectF.right;
                        if (leftMapRectf.bottom < rectF.bottom)
                            leftMapRectf.bottom = rectF.bottom;
                    }
                } else if (frameInfos[i].getLabel() == 2) {
                    rightRects++;
                    RectF rectF = frameInfos[i].getRect();
                    if (rightMapRectf == null) {
                        rightMapRectf = rectF;
                    } else {
                        if (rightMapRectf.left > rectF.left)
                            rightMapRectf.left = rectF.left;
                        if (rightMapRectf.top > rectF.top)
                            rightMapRectf.top = rectF.top;
                        if (rightMapRectf.right < rectF.right)
                            rightMapRectf.right = rectF.right;
                        if (rightMapRectf.bottom < rectF.bottom)
                            rightMapRectf.bottom = rectF.bottom;
                    }
                }
            }
            // Label 1 wins whenever it has any box, even if label 2 has more, and float edges are
            // truncated to int.
            if (leftMapRectf != null) {
                faceRectEvent.mRect = new Rect((int) leftMapRectf.left, (int) leftMapRectf.top, (int) leftMapRectf.right, (int) leftMapRectf.bottom);
                faceRectEvent.rects = leftRects;
                EventBus.getDefault().post(faceRectEvent);
                mNothingTime = 0;
                return;
            } else if (rightMapRectf != null) {
                faceRectEvent.mRect = new Rect((int) rightMapRectf.left, (int) rightMapRectf.top, (int) rightMapRectf.right, (int) rightMapRectf.bottom);
                faceRectEvent.rects = rightRects;
                EventBus.getDefault().post(faceRectEvent);
                mNothingTime = 0;
                return;
            }
        }
        // Reached when detect finds nothing or only other labels. The reused event is cleared, but
        // a new empty event is what gets posted.
        faceRectEvent.mRect = null;
        faceRectEvent.rects = 0;
        EventBus.getDefault().post(new FaceDetectedEvent(null,0));
    }

    private MediaProjection mMediaProjection;

    public void release() {
        // Ends the capture loop after its current pass; the loop, not release, closes the
        // ImageReader.
        mRunning = false;
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaProjection != null)
            mMediaProjection.stop();
        Log.d(TAG, "release");
    }


    private void start() {
        // Starting again while running acts as a toggle: everything is released and nothing
        // restarts.
        if (mRunning) {
            release();
            return;
        }
        // Must be set before initEncoder starts the thread, or its while loop would exit at once.
        mRunning = true;
        initEncoder();

    }

    private long lastDoTime;

    @Override
    public void run() {
        start();
    }

}
