/*
 * Runs a foreground service that obtains a MediaProjection and hands it to a ScreenRecorder task.
 * onCreate posts the ongoing notification, starts AliveJobService and fetches the projection
 * manager. onBind does the real setup: it reads the projection grant from the binding intent,
 * creates the recorder, runs it on a cached thread pool and returns a binder exposing this
 * instance. The binding intent must therefore carry "resultCode" and "data" extras. onDestroy
 * releases the recorder and shuts the pool down.
 */
package com.vellenia.followyou.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.vellenia.alivelibrary.jobservice.AliveJobService;
import com.vellenia.followyou.R;
import com.vellenia.followyou.activity.CameraActivity;
import com.vellenia.followyou.detectcore.ScreenRecorder;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecordService extends Service {
    private static final String TAG = "录屏服务:";
    private MediaProjection mMediaProjection;
    private ScreenRecorder mScreenRecorder;
    private ExecutorService mExecutorService;
    private MediaProjectionManager mMediaProjectionManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification is posted here so the service is already in the foreground when onBind
        // asks for the projection.
        createForegroundService();
        AliveJobService.start(this);
        mMediaProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // resultCode falls back to -1 when the extra is absent; a missing "data" extra makes
        // requireNonNull throw NullPointerException before any projection exists.
        int resultCode = intent.getIntExtra("resultCode", -1);
        Intent data = intent.getParcelableExtra("data");
        mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, Objects.requireNonNull(data));
        mScreenRecorder = new ScreenRecorder(mMediaProjection);
        // The recorder is executed on a pool thread, so its work stays off the main thread that
        // calls onBind.
        mExecutorService = Executors.newCachedThreadPool();
        mExecutorService.execute(mScreenRecorder);
        return new RecordBinder();
    }

    @Override
    public void onDestroy() {
        // The null check covers a service destroyed without ever being bound. The recorder is
        // released first; shutdown then lets a running task finish instead of interrupting it.
        if (mScreenRecorder != null) {
            mScreenRecorder.release();
            mExecutorService.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Local binder returned by onBind; a client in the same process casts it and calls getService
     * to reach this instance.
     */
    public class RecordBinder extends Binder {
        public Service getService() {
            return RecordService.this;
        }
    }


    /**
     * 创建前台Service
     */
    private void createForegroundService() {
        NotificationManager notificationManager = (NotificationManager)
                this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 (O); below that the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("record_service", "Follow Service",
                            NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            channel.setBypassDnd(true);
            // Set before createNotificationChannel, so a newly registered channel gets LOW
            // importance and shows without sound.
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        // Tapping the notification opens CameraActivity; FLAG_IMMUTABLE is mandatory for
        // PendingIntents on API 31 and above.
        PendingIntent intent =
                PendingIntent.getActivity(
                        this,
                        0,
                        new Intent(this, CameraActivity.class),
                        PendingIntent.FLAG_IMMUTABLE);


        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "record_service")
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText("正在运行...")
                        .setContentIntent(intent)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setSound(null);
        Notification notification = builder.build();
        // The notification id must be non-zero for startForeground.
        startForeground(1, notification);
    }
}
