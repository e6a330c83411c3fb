/*
 * Decodes a downscaled copy of an image from a content uri and shows it with rounded corners, or
 * shows a placeholder resource. It decodes in two passes, one for the size and one for the pixels,
 * blocking the calling thread.
 */
package com.vellenia.followyou.loader.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.InputStream;

/**
 * Loads small previews of the camera's media.
 */
public class CameraMediaLoader {
    /**
     * Longest side of a thumbnail, in pixels.
     */
    private static final int THUMBNAIL_SIZE = 256;

    /**
     * Shows a small copy of the image at uri with rounded corners, or the placeholder when the
     * image can't be read.
     */
    public void loadThumbnail(Context context, ImageView imageView, Uri uri, int placeholderId, int cornerPx) {
        Bitmap bitmap = null;
        if (uri != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the width and height, allocating no pixels.
                options.inJustDecodeBounds = true;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(in, null, options);
                }
                options.inSampleSize = 1;
                // Doubles the step while the halved longest side stays at least 256: a 4000 px
                // side goes 2, 4, 8 and stops, since 4000/16 is 250, giving a 500 px thumbnail; a
                // 300 px side keeps 1.
                while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                }
            } catch (Exception e) {
                // Any failure to open or decode the stream falls through to the placeholder.
                bitmap = null;
            }
        }
        // Also reached when the uri is null or the decoder returns no bitmap.
        if (bitmap == null) {
            imageView.setImageResource(placeholderId);
            return;
        }
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        drawable.setCornerRadius(cornerPx);
        imageView.setImageDrawable(drawable);
    }
}
