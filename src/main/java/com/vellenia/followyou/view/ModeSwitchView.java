/*
 * Draws a two-label camera mode switch and turns taps on the side label or horizontal drags into
 * mode changes. The active mode is drawn in larger yellow text at the horizontal centre, and the
 * other mode in white beside it. Touch events go straight to a gesture detector whose callbacks
 * are this view. Single taps and scrolls update the isTake flag, notify the optional listener and
 * call invalidate, so onDraw repaints from that flag. The label bounds measured in onDraw are
 * reused by the tap hit tests, so the hit zones depend on a draw having happened first.
 */
package com.vellenia.followyou.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.vellenia.followyou.utils.ScreenUtils;

public class ModeSwitchView extends View implements GestureDetector.OnGestureListener {

    private static final String TAG = "HorizontalScrollView";
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mTakeText = "拍照";
    private String mCurrentText = "拍照";
    private String mRecordText = "录像";
    private Rect mRecordTextBounds = new Rect();
    private Rect mTakeTextBounds = new Rect();
    private float mCenterX;
    private float mCenterY;
    /**
     * True for photo mode and false for video mode. It starts in photo mode and is the only state
     * onDraw reads to choose the layout.
     */
    private boolean isTake = true;
    /**
     * 手势操作
     */
    private GestureDetectorCompat mGestureDetectorCompat = new GestureDetectorCompat(getContext(), this);
    private OnSwitchModeListener mOnSwitchModeListener;


    public ModeSwitchView(Context context) {
        this(context, null);
    }

    public ModeSwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ModeSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The cached centre x is the reference point for the tap hit zones in onSingleTapUp.
        mCenterX = w / 2f;
        mCenterY = h / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // The size is reset to 16sp at the start of each draw because the previous draw left it at
        // 18sp for the highlighted label. Both label bounds are therefore measured at the smaller
        // size.
        mPaint.setTextSize(ScreenUtils.sp2px(16));
        // The width of the photo label is the unit for both the side label offset and the tap hit
        // zones.
        mPaint.getTextBounds(mTakeText, 0, mCurrentText.length(), mTakeTextBounds);
        mPaint.getTextBounds(mRecordText, 0, mRecordText.length(), mRecordTextBounds);
        mPaint.setColor(Color.WHITE);

        // The side label sits 1.5 label widths from centre: right of centre in photo mode, left of
        // it in video mode. For example, with a 200px-wide view and a 40px label width, it is
        // centred at x=160 or x=40. The baseline sits half a label height above the bottom edge.
        if (isTake) {
            mCurrentText = "拍照";
            canvas.drawText(mRecordText, getWidth() / 2f + mTakeTextBounds.width() * 1.5f, getHeight() - mTakeTextBounds.height() / 2f, mPaint);
            // Size and colour change only after the side label is drawn, so it stays white at 16sp
            // while the current mode label is yellow at 18sp.
            mPaint.setTextSize(ScreenUtils.sp2px(18));
            mPaint.setColor(Color.YELLOW);
            canvas.drawText(mCurrentText, getWidth() / 2f, getHeight() - mTakeTextBounds.height() / 2f, mPaint);
        } else {
            mCurrentText = "录像";
            canvas.drawText(mTakeText, getWidth() / 2f - mTakeTextBounds.width() * 1.5f, getHeight() - mTakeTextBounds.height() / 2f, mPaint);
            mPaint.setTextSize(ScreenUtils.sp2px(18));
            mPaint.setColor(Color.YELLOW);
            canvas.drawText(mCurrentText, getWidth() / 2f, getHeight() - mTakeTextBounds.height() / 2f, mPaint);
        }


    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector, and its return value decides whether this view keeps
        // receiving the gesture.
        return mGestureDetectorCompat.onTouchEvent(event);
    }

    public void setOnSwitchModeListener(OnSwitchModeListener onSwitchModeListener) {
        mOnSwitchModeListener = onSwitchModeListener;
    }

    public interface OnSwitchModeListener {
        /**
         * 切换为拍照模式
         */
        void onSwitchToTake();

        /**
         * 切换为录像模式
         */
        void onSwitchToRecord();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the gesture. Otherwise onTouchEvent would return false on
        // ACTION_DOWN, and the later events that drive onScroll and onSingleTapUp would not
        // arrive.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();
        // The photo label zone is active only in video mode. It spans x from 2 to 1 label widths
        // left of centre and y within the bottom two label heights. With centre 100 and width 40
        // that is x 20..60, around the label drawn at x=40.
        if (!isTake && x >= mCenterX - mTakeTextBounds.width() * 2 && x <= mCenterX - mTakeTextBounds.width() && y > getHeight() - mTakeTextBounds.height() * 2) {
            Log.d(TAG, "onSingleTapUp: 拍照");
            if (mOnSwitchModeListener != null) {
                mOnSwitchModeListener.onSwitchToTake();
            }
            isTake = true;
        }
        // The video label zone is active only in photo mode and spans x from 1 to 3 label widths
        // right of centre. For a positive label width the two x ranges are disjoint, so the first
        // branch setting isTake cannot also trigger this one in the same tap.
        if (isTake && x >= mCenterX + mTakeTextBounds.width() && x <= mCenterX + mTakeTextBounds.width() * 3 && y > getHeight() - mRecordTextBounds.height() * 2) {
            Log.d(TAG, "onSingleTapUp: 录像");
            if (mOnSwitchModeListener != null) {
                mOnSwitchModeListener.onSwitchToRecord();
            }
            isTake = false;
        }
        // The view redraws on every single tap, including taps outside both zones.
        invalidate();
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // 正值手指一个劲往左边划，负值手指一个劲往右边划
        Log.d(TAG, "onScroll: WTF" + distanceX);
        // distanceX is the previous x minus the current x since the last scroll callback, so it is
        // negative when the finger moves right. Only a single step larger than 40px switches
        // modes. Each such step calls the listener again even if the mode is already set, so steps
        // of -55 then -60 give two onSwitchToTake calls.
        if (Math.abs(distanceX) > 40) {
            if (distanceX < 0) {
                Log.d(TAG, "onScroll: 往右滑"+distanceX);
                if (mOnSwitchModeListener != null) {
                    mOnSwitchModeListener.onSwitchToTake();
                }
                isTake = true;
            } else {
                Log.d(TAG, "onScroll: 往左滑"+distanceX);
                if (mOnSwitchModeListener != null) {
                    mOnSwitchModeListener.onSwitchToRecord();
                }
                isTake = false;
            }
            invalidate();
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
