package com.vellenia.followyou.picker.model;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The album as the camera screen shows it: its cover, the image at the cursor's row.
 */
public class AlbumData {
    private final Uri coverUri;

    private AlbumData(Uri coverUri) {
        this.coverUri = coverUri;
    }

    /**
     * Reads the cursor's current row; a cursor with no row (an empty gallery) gives no cover.
     */
    public static AlbumData valueOf(Cursor cursor) {
        if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return new AlbumData(null);
        }
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        return new AlbumData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
    }

    /**
     * The content uri of the cover image, or null for an empty album.
     */
    public Uri getCoverUri() {
        return coverUri;
    }
}
