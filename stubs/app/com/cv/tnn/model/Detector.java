/*
 * Stand-in for the TNN detector binding: the TNN engine and its face models can't be had here.
 * init only checks that the two model files were copied; detect finds faces by a simple rule:
 * each separate region of skin-toned pixels is one face (label 1), scored by how much of its box
 * it fills, and overlapping boxes are merged by non-maximum suppression.
 */
package com.cv.tnn.model;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class Detector {
    private static final String TAG = "Detector";
    public static final int LABEL_FACE = 1;
    /**
     * The frame is sampled on a grid of at most this many cells a side.
     */
    private static final int GRID = 160;
    /**
     * A region smaller than this share of the grid is noise.
     */
    private static final float MIN_AREA = 0.002f;
    private static volatile boolean sLoaded;

    /**
     * Loads the model files proto and model from dir; false, and detect refuses, without them.
     */
    public static boolean init(String proto, String model, String dir, int modelId, int numThread, boolean useGpu) {
        File protoFile = new File(dir, proto);
        File modelFile = new File(dir, model);
        sLoaded = protoFile.length() > 0 && modelFile.length() > 0;
        if (!sLoaded) {
            Log.e(TAG, "model files missing: " + protoFile + ", " + modelFile);
        }
        return sLoaded;
    }

    public static FrameInfo[] detect(Bitmap bitmap, float scoreThreshold, float iouThreshold) {
        if (!sLoaded) {
            throw new IllegalStateException("Detector.init has not loaded a model");
        }
        int step = Math.max(1, (Math.max(bitmap.getWidth(), bitmap.getHeight()) + GRID - 1) / GRID);
        int cols = bitmap.getWidth() / step;
        int rows = bitmap.getHeight() / step;
        boolean[] skin = new boolean[cols * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                skin[y * cols + x] = isSkin(bitmap.getPixel(x * step, y * step));
            }
        }
        List<FrameInfo> found = new ArrayList<>();
        boolean[] seen = new boolean[skin.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || seen[start]) {
                continue;
            }
            // One 4-connected region of skin cells, and its bounding box.
            int count = 0, left = cols, top = rows, right = 0, bottom = 0;
            seen[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int cell = queue.poll();
                int x = cell % cols, y = cell / cols;
                count++;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
                int[] next = {x > 0 ? cell - 1 : -1, x < cols - 1 ? cell + 1 : -1, y > 0 ? cell - cols : -1, y < rows - 1 ? cell + cols : -1};
                for (int n : next) {
                    if (n >= 0 && skin[n] && !seen[n]) {
                        seen[n] = true;
                        queue.add(n);
                    }
                }
            }
            float score = count / (float) ((right - left + 1) * (bottom - top + 1));
            if (count >= MIN_AREA * skin.length && score >= scoreThreshold) {
                found.add(new FrameInfo(LABEL_FACE, score,
                        new RectF(left * step, top * step, (right + 1) * step, (bottom + 1) * step)));
            }
        }
        return suppress(found, iouThreshold);
    }

    /**
     * A common RGB rule for skin tones.
     */
    private static boolean isSkin(int color) {
        int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && r - g > 15 && r > b;
    }

    /**
     * Keeps the best-scored of boxes that overlap by more than iouThreshold.
     */
    private static FrameInfo[] suppress(List<FrameInfo> boxes, float iouThreshold) {
        boxes.sort((a, b) -> Float.compare(b.getScore(), a.getScore()));
        List<FrameInfo> kept = new ArrayList<>();
        for (FrameInfo box : boxes) {
            boolean overlaps = false;
            for (FrameInfo other : kept) {
                overlaps |= iou(box.getRect(), other.getRect()) > iouThreshold;
            }
            if (!overlaps) {
                kept.add(box);
            }
        }
        return kept.toArray(new FrameInfo[0]);
    }

    private static float iou(RectF a, RectF b) {
        float w = Math.min(a.right, b.right) - Math.max(a.left, b.left);
        float h = Math.min(a.bottom, b.bottom) - Math.max(a.top, b.top);
        if (w <= 0 || h <= 0) {
            return 0;
        }
        float inter = w * h;
        return inter / (a.width() * a.height() + b.width() * b.height() - inter);
    }
}
