package com.vellenia.followyou.event;

import android.graphics.Rect;

/**
 * The box around the faces of one frame, or null when none was found, and how many there were.
 */
public class FaceDetectedEvent {
    public Rect mRect;
    public int rects;

    public FaceDetectedEvent(Rect mRect, int rects) {
        this.mRect = mRect;
        this.rects = rects;
    }
}
