/*
 * Stand-in for the TNN detector binding's result type (the TNN engine can't be had here): one
 * detection, written for this project.
 */
package com.cv.tnn.model;

import android.graphics.RectF;

public class FrameInfo {
    /**
     * 1 a face, 2 a person.
     */
    private final int label;
    private final float score;
    private final RectF rect;

    public FrameInfo(int label, float score, RectF rect) {
        this.label = label;
        this.score = score;
        this.rect = rect;
    }

    public int getLabel() {
        return label;
    }

    public float getScore() {
        return score;
    }

    public RectF getRect() {
        return rect;
    }
}
