/*
 * Draws a shutter button as a filled circle inside a ring, both in one shared paint colour: white
 * normally and grey while a finger is down. onTouchEvent only changes that colour and redraws,
 * then hands the event to the base View handling so click listeners still fire.
 */
package com.vellenia.followyou.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vellenia.followyou.utils.ScreenUtils;

public class TakeView extends View {

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mWidth;
    private int mHeight;
    private RectF mRingOval;
    private final float mRingWidth;

    public TakeView(Context context) {
        this(context, null);
    }


    public TakeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TakeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(Color.WHITE);
        mRingOval = new RectF();
        // Stroke width in pixels, converted from 3dp, used for the ring and for sizing the inner
        // circle.
        mRingWidth = ScreenUtils.dp2px(3);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        // The oval is inset by half the stroke so the centred stroke ends exactly at the view
        // edges.
        mRingOval.set(mRingWidth / 2, mRingWidth / 2, mWidth - mRingWidth / 2, mHeight - mRingWidth / 2);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        // The radius is two ring widths short of half the width, leaving a gap of one ring width
        // between the fill and the ring's inner edge.
        canvas.drawCircle(mWidth / 2f, mHeight / 2f, mWidth / 2f - mRingWidth * 2, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRingWidth);
        canvas.drawArc(mRingOval, 0, 360, false, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPaint.setColor(Color.GRAY);
                break;
            case MotionEvent.ACTION_UP:
                mPaint.setColor(Color.WHITE);
                // On release the view is raised to the top of its parent's drawing order.
                bringToFront();
                break;
            case MotionEvent.ACTION_CANCEL:
                mPaint.setColor(Color.WHITE);
                break;
        }
        invalidate();
        // The base View handling performs the normal press and click processing after the colour
        // change.
        return super.onTouchEvent(event);
    }
}
