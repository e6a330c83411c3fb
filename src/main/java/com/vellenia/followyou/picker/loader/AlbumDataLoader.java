package com.vellenia.followyou.picker.loader;

import android.content.Context;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

/**
 * Loaders over the media store's images.
 */
public class AlbumDataLoader {
    private static final String[] PROJECTION = {MediaStore.Images.Media._ID};

    /**
     * Every image of the media store, newest first, not grouped by folder.
     */
    public static CursorLoader getImageLoaderWithoutBucketSort(Context context) {
        return new CursorLoader(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC");
    }
}
