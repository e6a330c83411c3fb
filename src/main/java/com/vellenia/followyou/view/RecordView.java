/*
 * Draws a round record button inside a white ring: a red circle when idle, and a smaller red
 * rounded square while recording. A gesture detector fed from onTouchEvent detects single taps. A
 * tap calls the listener's onStart or onStop, flips isRecording and redraws. Geometry is computed
 * in onSizeChanged and only read in onDraw, and setRecording lets outside code change the shown
 * state without calling the listener.
 */
package com.vellenia.followyou.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.vellenia.followyou.utils.ScreenUtils;

public class RecordView extends View  implements GestureDetector.OnGestureListener {
    private static final String TAG = "RecordView";
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mWidth;
    private int mHeight;
    private float mCenterX;
    private float mCenterY;
    private RectF mRingOval = new RectF();
    private RectF mRoundRect = new RectF();
    /**
     * The ring stroke width also sets how far the ring is inset and how much the idle circle
     * shrinks.
     */
    private final float mRingWidth = ScreenUtils.dp2px(3);
    /**
     * 是否正在录制
     */
    private boolean isRecording = false;
    private OnRecordListener mOnRecordListener;
    private GestureDetectorCompat mGestureDetector = new GestureDetectorCompat(getContext(), this);

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean recording) {
        isRecording = recording;
        invalidate();
    }

    public RecordView(Context context) {
        this(context, null);
    }

    public RecordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        mCenterX = mWidth / 2f;
        mCenterY = mHeight / 2f;
        // The ring oval is inset by half the stroke because the stroke is centred on the path, so
        // it ends exactly at the view edges. With w=200 and a 9px ring the path runs from 4.5 to
        // 195.5.
        mRingOval.set(mRingWidth / 2, mRingWidth / 2, mWidth - mRingWidth / 2, mHeight - mRingWidth / 2);
        // The rounded square covers the middle half of the view in each direction: w=h=200 gives
        // 50..150.
        mRoundRect.set(mCenterX / 2f, mCenterY / 2f, mWidth - mCenterX / 2f, mHeight - mCenterY / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isRecording) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.RED);
            canvas.drawRoundRect(mRoundRect, ScreenUtils.dp2px(5), ScreenUtils.dp2px(5), mPaint);
        } else {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.RED);
            // The radius comes from the width alone. For example, a 200px width and a 9px ring
            // give 82, leaving a gap inside the ring's inner edge at 91.
            canvas.drawCircle(mWidth / 2f, mHeight / 2f, mWidth / 2f - mRingWidth * 2, mPaint);
        }
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRingWidth);
        // A 0 to 360 degree arc without the centre draws the complete ring over either fill.
        canvas.drawArc(mRingOval, 0, 360, false, mPaint);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }


    public void setOnRecordListener(OnRecordListener onRecordListener) {
        mOnRecordListener = onRecordListener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Log.d("点击", "sss");
        // Returning true keeps the rest of the gesture coming so onSingleTapUp can fire.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d(TAG, "onSingleTapUp: ");
        // Nothing happens without a listener, so the button never toggles on its own. The listener
        // is called before the flag flips, so inside onStart isRecording() still returns false.
        if (mOnRecordListener != null) {
            if (isRecording) {
                mOnRecordListener.onStop();
                isRecording = false;
            } else {
                mOnRecordListener.onStart();
                isRecording = true;
            }
            invalidate();
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public interface OnRecordListener {
        void onStart();

        void onStop();
    }
}
