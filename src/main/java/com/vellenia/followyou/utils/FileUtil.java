/*
 * Saves a bitmap as a quality-100 JPEG under DCIM on external storage, registers it with the media
 * store and asks the media scanner to index the path. Calls are throttled to one every three
 * seconds through a static timestamp shared by all callers.
 */
package com.vellenia.followyou.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtil {
    static long lastSave;

    /**
     * 保存bitmap图片
     */
    public static void saveBitmap(Bitmap bitmap, String picName, Context context) {
        // Calls within 3000 ms of the last accepted save return silently; lastSave starts at 0, so
        // the first call passes.
        if (System.currentTimeMillis()-lastSave<3000){
            return;
        }
        Log.e("FileUtil", "saveBitmap 时间间隔: "+(System.currentTimeMillis()-lastSave));
        // The timestamp is taken before writing, so a failed save still blocks further saves for
        // three seconds.
        lastSave=System.currentTimeMillis();
        String dest ;
        if(Build.BRAND.equals("Xiaomi")) {
            dest = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + picName;
        }else {
            dest = Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + picName;
        }
        File file = new File(dest);
        if (file.exists()){
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                out.flush();
                out.close();
                MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), picName, null);
            }
        } catch (Exception e) {
            Log.e("FileUtil", "saveBitmap: 保存失败 "+e.getMessage());
            e.printStackTrace();
        }
        context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + dest)));
    }
}
