/*
 * Checks that FileUtil.saveBitmap writes a decodable JPEG into the external DCIM folder, and that
 * a second save made at once after it is dropped, so the media store holds one image.
 */
package com.vellenia.followyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;

import com.vellenia.followyou.utils.FileUtil;

import org.junit.Test;

import java.io.File;

public class FileUtilTest extends AppCase {

    @Test
    public void savesJpegInDcimAndMediaStoreAtMostOncePer3s() {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // The folder is made here, so the test doesn't depend on saveBitmap creating it.
        dcim.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        FileUtil.saveBitmap(bitmap, "first.jpg", app);
        assertNotNull(BitmapFactory.decodeFile(new File(dcim, "first.jpg").getPath()));
        // No clock time passes between the two saves, so this call falls inside the limit and
        // writes nothing.
        FileUtil.saveBitmap(bitmap, "second.jpg", app);
        assertFalse(new File(dcim, "second.jpg").exists());
        try (Cursor images = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // One row shows that only the first save reached the media store.
            assertEquals(1, images.getCount());
        }
    }
}
