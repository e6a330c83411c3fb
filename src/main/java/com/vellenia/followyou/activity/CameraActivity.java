/*
 * Runs the camera screen for a Bluetooth follow device. Once the user consents to screen capture
 * and grants permissions, it binds a CameraX preview together with either a still-image or a video
 * use case. Face events either go to DeviceTrunByRectUtil with the face rectangle, or, when no
 * face is found, make the device turn in the last direction and then stop after a delay. When the
 * turn callback reports no turn, a Handler counts down from 4 and then takes a photo or starts
 * recording. The Handler, the isFront flag and the static mode flags are the state these paths
 * share; a disconnect event or a refused consent finishes the screen.
 */
package com.vellenia.followyou.activity;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.VideoCapture;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cv.tnn.activity.StartActivity;
import com.google.common.util.concurrent.ListenableFuture;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.vellenia.blelibrary.BleManager;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.followyou.R;
import com.vellenia.followyou.ble.FollowDevice;
import com.vellenia.followyou.ble.FollowDeviceManager;
import com.vellenia.followyou.event.ConnectedEvent;
import com.vellenia.followyou.event.DisconnectedEvent;
import com.vellenia.followyou.event.FaceDetectedEvent;
import com.vellenia.followyou.event.RecoderStartEvent;
import com.vellenia.followyou.loader.impl.CameraMediaLoader;
import com.vellenia.followyou.picker.loader.AlbumDataLoader;
import com.vellenia.followyou.picker.model.AlbumData;
import com.vellenia.followyou.service.RecordService;
import com.vellenia.followyou.utils.DeviceTrunByRectUtil;
import com.vellenia.followyou.utils.ScreenSwitchUtil;
import com.vellenia.followyou.utils.StatusBar;
import com.vellenia.followyou.view.ModeSwitchView;
import com.vellenia.followyou.view.RecordView;
import com.vellenia.followyou.view.TakeView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registers itself as the follow device's state listener in queryState and as the cursor-loader
 * callback for the album cover; EventBus subscriptions deliver connection, face and recorder-start
 * events.
 */
public class CameraActivity extends BaseActivity implements FollowDevice.OnDeviceStateChangeListener, LoaderManager.LoaderCallbacks<Cursor>{

    private static final String TAG = "CameraActivity";
    /**
     * True means photo mode and false means video mode. Because it is static it would outlive an
     * instance, so onCreate resets it to photo mode.
     */
    private static boolean mTakeFlag = true;

    private Preview mPreview;
    private ImageCapture mImageCapture;
    private VideoCapture mVideoCapture;
    private Camera mCamera;
    /**
     * Stays null until setUpCamera's future completes; both bind methods dereference it, so they
     * may only run after that point.
     */
    ProcessCameraProvider mCameraProvider;

    /**
     * Single thread on which CameraX delivers the image and video saved callbacks; any UI work
     * from those callbacks has to be posted back to the main thread.
     */
    private ExecutorService mExecutorService;
    private TextView mTvCountdown;

    private ImageView mIvCountdown, mIvBluetooth, mIvFlash;
    private PreviewView mPreviewView;
    private ImageView mIvLens;
    private RecordView mRecordView;
    private TakeView mTakeView;
    private ModeSwitchView mModeSwitchView;
    private LinearLayout mLlActionRow, mLlScrollArea, mLlToAlbum, mLlToLive;
    private ImageView ivAlbum;

    // 相机方向
    public static int mLensFacing;

    /**
     * Set true when screen-capture consent is granted and cleared when the recorder start event
     * arrives.
     */
    public static boolean isFristStart;
    // 倒计时
    public static boolean mCountdownEnable = true;

    /**
     * True from onCreate until finish or onDestroy, so other code can tell whether this screen is
     * up.
     */
    public static boolean inSys;
    /**
     * Follows the mode switch, not an actual recording: onSwitchToRecord sets it true and
     * onSwitchToTake sets it false. While it is true, the turn callback never starts the automatic
     * countdown.
     */
    public static boolean isRecording;
    private MediaProjectionManager mMediaProjectionManager;
    /**
     * Request code that onActivityResult uses to recognise the screen-capture consent result.
     */
    private static final int REQ_CODE_SCREEN_RECORD = 110;
    private Service mRecordService;
    /**
     * Keeps the bound RecordService once binding completes; nothing is cleared on disconnect.
     */
    private ServiceConnection mRecordServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only succeeds if RecordService returns its RecordBinder from onBind.
            RecordService.RecordBinder mRecordBinder = (RecordService.RecordBinder) service;
            mRecordService = mRecordBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };

    /**
     * Created here and started in onStart, so onStart depends on onCreate having run first.
     */
    private ScreenSwitchUtil instance;
    /**
     * Order matters: views and listeners are wired first, then EventBus is registered, then the
     * device check may end the screen, and only after that is consent requested. Camera setup
     * waits for the consent result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = ScreenSwitchUtil.init(getApplicationContext());
        StatusBar.fitSystemBar(this);
        setContentView(R.layout.activity_camera);
        inSys = true;

        // These flags are static, so they are reset for each new instance: it starts in photo mode
        // with the countdown on and the video flag off.
        mTakeFlag = true;
        mCountdownEnable = true;
        isRecording = false;

        initView();
        initListener();
        mExecutorService = Executors.newSingleThreadExecutor();
        danrenImg = findViewById(R.id.danrenImg);
        duorenImg = findViewById(R.id.duorenImg);
        take_picture_help = findViewById(R.id.take_picture_help);
        //注册事件
        EventBus.getDefault().register(this);
        //设备未连接-则退出该界面
        if (FollowDeviceManager.getInstance().mFollowDevice == null){
            finish();
            return;
        }
        //初始化录屏业务代码
        mMediaProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(MEDIA_PROJECTION_SERVICE);
        // The result lands in onActivityResult, which is where the service binding, device query
        // and camera permission request all start.
        startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQ_CODE_SCREEN_RECORD);
        // 加载相册中的图片
        try {
            // The loader callbacks run once and then destroy the loader (see onLoadFinished); any
            // exception here is swallowed and the thumbnail is simply not preloaded.
            mLocalImageLoader = LoaderManager.getInstance(CameraActivity.this);
            mLocalImageLoader.initLoader(ALBUM_LOADER_ID, null, this);
        }catch (Exception e){}
    }

    private void mediaReceiver() {
    }
    /**
     * Starts the ScreenSwitchUtil created in onCreate each time the screen becomes visible.
     */
    protected void onStart() {
        super.onStart();
        instance.start(this);
    }
    protected void onStop() {
        super.onStop();
    }
    /**
     * Gate for face events: onFaceDetected ignores everything while this is false. It is true only
     * while resumed and focused, apart from short windows set by the photo overlay.
     */
    private boolean isFront = false;
    /**
     * Keeps the screen on while this screen is in front, so tracking is not interrupted by the
     * display sleeping.
     */
    @Override
    protected void onResume() {
        super.onResume();

        isFront = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Losing window focus, for example to a dialog or the consent prompt, also pauses face
     * tracking through isFront.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.e(TAG, "onWindowFocusChanged: "+hasFocus );
        isFront = hasFocus;
    }

    /**
     * Back finishes the screen and then falls through to the default handling. Volume-up takes a
     * photo and consumes the event, so the volume does not change.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_BACK){
            finish();
        }
        if (keyCode== KeyEvent.KEYCODE_VOLUME_UP){
            Log.e(TAG, "onKeyDown: 上键");
            takePicture();
            return true;
        }

        return super.onKeyDown(keyCode,event);
    }

    /**
     * Tracking stops with isFront, and 100 ms later the device is told to stop, so it does not
     * keep turning while the screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isFront = false;
        Log.e(TAG, "isFront onPause: "+isFront );
        //界面被切走时停止设备
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendStopToDevice();
            }
        },100);
    }

    /**
     * Does nothing when no device is connected; the Handler's message 1 also ends up here.
     */
    private void sendStopToDevice() {
        if (FollowDeviceManager.getInstance().mFollowDevice != null){
            FollowDeviceManager.getInstance().mFollowDevice.stop();
        }
    }

    /**
     * Only the screen-capture request is handled. Consent leads to binding the recorder, marking
     * the first start, hooking device state and asking for camera permissions, in that order;
     * refusal shows a message and closes the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_SCREEN_RECORD) {//REQ_CODE是整型常量
            if (resultCode == RESULT_OK) {//用户同意录屏
                // The consent intent is handed to RecordService, which needs it to capture the
                // screen.
                bindAndStartRecordService(resultCode, data);
                isFristStart = true;
                queryState();
                // The camera is only set up after consent, from inside the permission callback.
                requestCameraPermission();
            } else {//点拒绝时
                Toast.makeText(this,R.string.reject_record,Toast.LENGTH_SHORT).show();
                finish();
            }
        }

    }

    /**
     * Every exit path goes through here: it removes all connected devices, clears
     * StartActivity.isSendKey and closes the BLE manager before the activity ends.
     */
    @Override
    public void finish() {
        //关闭所有绑定的设备
        DeviceConnectedBus.getInstance(this).removeAllDevice();
        StartActivity.isSendKey=false;
        BleManager.getInstance(this).closeAll();
        try {
            // unbindService throws if nothing was bound, for example when finish runs from
            // onCreate or after refusal, so the exception is swallowed.
            unbindService(mRecordServiceConnection);
        }catch (Exception e){}
        inSys = false;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The capture executor exists from onCreate on, so shutting it down here is always
        // possible; callbacks still queued on it will not run after shutdown.
        mExecutorService.shutdown();
        inSys =false;
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The consent result code and
     * intent travel as the "resultCode" and "data" extras.
     */
    private void bindAndStartRecordService(int resultCode, Intent data){
        Intent recordIntent = new Intent(this, RecordService.class);
        recordIntent.putExtra("resultCode", resultCode);
        recordIntent.putExtra("data", data);
        bindService(recordIntent, mRecordServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * With the default thread mode this runs on the posting thread; it only posts to the Handler
     * and the device, so it needs no UI thread.
     */
    @Subscribe
    public void onRecoderStart(RecoderStartEvent event){
        startDevice();
        isFristStart = false;
    }

    private ImageView  danrenImg, duorenImg;
    /**
     * Direction of the last reported turn, taken from the turn callback. A lost face makes the
     * device turn this way, and it starts as right.
     */
    private boolean isTrunRight = true;

    /**
     * Runs on the main thread. When the face is lost, the device turns for
     * StartActivity.trun_loop_time and then message 1 stops it. When a face is present, the
     * rectangle goes to DeviceTrunByRectUtil, which reports back through mTrunCallBack.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFaceDetected(FaceDetectedEvent event){
        if(!isFront){
            return;
        }
        // The person icons are updated even when the face rectangle is null.
        setRenwuMode(event.rects);
        //丢失人脸时，定时器里判断人脸是否找到
        if (event.mRect==null) {
            //丢失人脸，标记会走一端时间定时器
            if(!isLastTrunLooping){
                // The flag makes only the first null event in a row send the turn command; it is
                // cleared as soon as a face is seen again.
                isLastTrunLooping = true;
                // Any earlier stop message is cancelled, so the stop always comes one full
                // trun_loop_time after this turn starts.
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessageDelayed(1,StartActivity.trun_loop_time);
                if (!isTrunRight){
                    FollowDeviceManager.getInstance().mFollowDevice.toLeft(StartActivity.trun_loop_value);
                } else {
                    FollowDeviceManager.getInstance().mFollowDevice.toRight(StartActivity.trun_loop_value);
                }
            }
            // A lost face cancels the countdown: pending ticks are removed, the counter goes back
            // to 4 and the number is hidden.
            isTrun = false;
            mHandler.removeMessages(2);
            duration = 4;
            mTvCountdown.setVisibility(View.GONE);
            return;
        }
        isLastTrunLooping = false;
        // The callback may fire synchronously or later; either way it sets isTrun, which the
        // countdown ticks read.
        DeviceTrunByRectUtil.trun(mHandler,event.mRect,isFront,mLensFacing,mTrunCallBack);
    }

    /**
     * Called when the countdown reaches zero. In photo mode it shoots and re-arms the counter to
     * 4. In video mode it starts recording only if the record view is not already recording; the
     * counter is re-armed when the video is saved.
     */
    private void takePhotoOrRecord() {
        if (mTakeFlag) {
            takePicture();
            duration = 4;
        }else if (!mRecordView.isRecording()) {
            startRecording();
        }
    }
    /**
     * Registers this screen for device state changes. The state query is sent from the
     * notification callback, so it waits for that callback to fire, and the returned strings are
     * only logged here.
     */
    private void queryState() {
        if (FollowDeviceManager.getInstance().mFollowDevice != null){
            FollowDeviceManager.getInstance().mFollowDevice.setOnDeviceStateChangeListener(this);
            FollowDeviceManager.getInstance().mFollowDevice.setNotificationFilsh(tag ->
                    FollowDeviceManager.getInstance().mFollowDevice.queryState(new AnalyticDataInterface.ReturnDataInterface<String>() {
                        @Override
                        public void returnValue(String data) {
                            Log.d(TAG, "activity: 接收到数据-》"+data);
                        }

                        @Override
                        public void receiveComplete() {
                            Log.d(TAG, "activity: 接收完成");
                        }
                    }));
        }
    }

    /**
     * The first sweep after the recorder starts: it turns right and schedules message 1 to stop
     * the device after trun_loop_time.
     */
    private void startDevice() {
        if (FollowDeviceManager.getInstance().mFollowDevice != null){
            FollowDeviceManager.getInstance().mFollowDevice.toRight(StartActivity.trun_loop_value);
            mHandler.sendEmptyMessageDelayed(1,StartActivity.trun_loop_time);
        }
    }

    //标记是否跟踪丢失状态
    private boolean isLastTrunLooping = false;
    /**
     * A reported turn records its direction and cancels the countdown. No turn starts the
     * countdown, but only if the countdown is enabled, video mode is off and no tick is already
     * pending, so repeated no-turn reports do not stack ticks.
     */
    private DeviceTrunByRectUtil.TrunCallBack mTrunCallBack = new DeviceTrunByRectUtil.TrunCallBack() {
        @Override
        public void callback(boolean trun,boolean isRight) {
            isTrun = trun;
            if(isTrun){
                isTrunRight = isRight;
                mHandler.removeMessages(2);
                duration = 4;
                mTvCountdown.setVisibility(View.GONE);
            }else{
                if(mCountdownEnable&&!isRecording&&!mHandler.hasMessages(2)){
                    mHandler.sendEmptyMessageDelayed(2,1000);
                }
            }
        }
    };

    /**
     * Written by the turn callback and by face loss; each countdown tick checks it to decide
     * whether to continue.
     */
    private boolean isTrun = false;
    /**
     * Countdown counter; 4 means idle or re-armed. Every path that cancels the countdown sets it
     * back to 4.
     */
    private int duration = 4;
    /**
     * Created on the main thread while the activity is built, so its messages run there. what == 1
     * stops the device, and what == 2 is one countdown tick.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            // super.dispatchMessage only reaches the default handleMessage, which does nothing, so
            // the switch below is the real handling.
            super.dispatchMessage(msg);
            switch (msg.what){
                case 1:
                    sendStopToDevice();
                    break;
                // Trace from 4 with no turn: the ticks show 3, 2 and 1, the fourth tick hides the
                // view at 0, and the fifth tick, at 0, shoots. That is five seconds after the
                // first tick was posted.
                case 2:
                    if(duration!=0){
                        duration--;
                        if(duration==0){
                            mTvCountdown.setVisibility(View.GONE);
                        }else{
                            mTvCountdown.setVisibility(View.VISIBLE);
                        }
                        mTvCountdown.setText(duration+"");
                        System.out.println("duration---"+duration+"---"+isTrun);
                        // A turn between ticks stops the chain and re-arms the counter; otherwise
                        // the next tick is posted one second later.
                        if(!isTrun){
                            mHandler.sendEmptyMessageDelayed(2,1000);
                        }else{
                            duration = 4;
                            mTvCountdown.setVisibility(View.GONE);
                        }
                        System.out.println("duration11111111---"+duration+"---"+isTrun);
                    }else{
                        // Reached only when a tick arrives with the counter already at 0, which is
                        // the step after the one that hid the number.
                        mTvCountdown.setVisibility(View.GONE);
                        takePhotoOrRecord();
                    }
                    System.out.println("duration---"+duration);
                    break;
            }

        }
    };
    /**
     * Shows a message and returns when no image use case is bound, for example in video mode or
     * before camera setup.
     */
    private void takePicture() {
        if (mImageCapture == null) {
            Toast.makeText(this,getString(R.string.take_pic_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        // The file is named by the current milliseconds with a .jpeg extension, in the first
        // external media directory of the app.
        File file = new File(getExternalMediaDirs()[0], System.currentTimeMillis() + ".jpeg");

        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(
                file).build();
        // The saved and error callbacks run on mExecutorService, not on the main thread.
        mImageCapture.takePicture(outputFileOptions,
                mExecutorService,
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                        Log.d("相机", "照片已保存");

                        // The result may carry no Uri, so the file's own Uri is used instead,
                        // which lets onFileSaved always read a path.
                        Uri savedUri = outputFileResults.getSavedUri();
                        if(savedUri==null){
                            savedUri = Uri.fromFile(file);
                        }
                        onFileSaved(savedUri);
                        // 预览图片
                        if (ivAlbum != null) {
                            Uri finalSavedUri = savedUri;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // If the device is neither turning nor sweeping, face events
                                    // are ignored for about 250 ms, while the 150 ms capture
                                    // overlay shows and for 100 ms after it.
                                    if(!isTrun&&!isLastTrunLooping){
                                        isFront = false;
                                    }
                                    take_picture_help.setVisibility(View.VISIBLE);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            take_picture_help.setVisibility(View.GONE);
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    isFront = true;
                                                }
                                            },100);
                                        }
                                    },150);

                                    try{
                                        // Thumbnail failures are swallowed so the capture flow is
                                        // not interrupted.
                                        int albumCornerWidth = (int) getResources().getDimension(R.dimen.dp4);
                                        new CameraMediaLoader().loadThumbnail(CameraActivity.this, ivAlbum,finalSavedUri, R.drawable.ic_cap_album,albumCornerWidth);
                                    }catch (Exception e){}
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException e) {
                        Log.d("相机ERROR", e.getMessage());
                    }
                });
    }

    /**
     * The record view and the hidden controls are switched before capture starts; stopRecording
     * restores both. The .mp4 file is named by the current milliseconds.
     */
    private void startRecording() {
        mRecordView.setRecording(true);
        hideActionView();
        File file = new File(getExternalMediaDirs()[0], System.currentTimeMillis() + ".mp4");
        VideoCapture.OutputFileOptions outputFileOptions = new VideoCapture.OutputFileOptions.Builder(file).build();
        mVideoCapture.startRecording(outputFileOptions, mExecutorService, new VideoCapture.OnVideoSavedCallback() {
            @Override
            public void onVideoSaved(@NonNull VideoCapture.OutputFileResults outputFileResults) {
                Uri savedUri = outputFileResults.getSavedUri();
                if(savedUri==null){
                    savedUri = Uri.fromFile(file);
                }
                onFileSaved(savedUri);
                Log.d("相机", "视频已保存");
                // The countdown counter is re-armed here rather than in takePhotoOrRecord, so in
                // video mode it stays at 0 until the file is saved.
                duration = 4;

            }

            @Override
            public void onError(int videoCaptureError,
                                @NonNull String message,
                                @Nullable Throwable cause) {
                Log.d("相机ERROR", message);
            }
        });
    }

    /**
     * Controls are shown again right away; the saved callback arrives later on the executor.
     */
    private void stopRecording() {
        showActionView();
        mRecordView.setRecording(false);
        mVideoCapture.stopRecording();
    }

    /**
     * Wires the tap, record, lens, mode, live, album, countdown and flash controls; it runs from
     * onCreate before any camera is bound.
     */
    private void initListener() {
        mTakeView.setOnClickListener(v -> {
            takePicture();
        });
        mRecordView.setOnRecordListener(new RecordView.OnRecordListener() {
            @Override
            public void onStart() {
                startRecording();
            }

            @Override
            public void onStop() {
                stopRecording();
            }
        });

        // Flips between the front and back lens and rebinds whichever use case the current mode
        // needs. Switching to the front lens resets the flash icon, since the flash button only
        // acts on the back lens.
        mIvLens.setOnClickListener(v -> {
            if (mLensFacing == CameraSelector.LENS_FACING_FRONT) {
                mLensFacing = CameraSelector.LENS_FACING_BACK;
            } else {
                mLensFacing = CameraSelector.LENS_FACING_FRONT;
                mIvFlash.setImageResource(R.drawable.ic_cap_flash);
            }
            if (mTakeFlag) {
                bindCameraImageCapture();
            } else {
                bindCameraVideoCapture();
            }
        });

        // Each direction rebinds the camera only when the mode actually changes, but isRecording
        // is set on every call.
        mModeSwitchView.setOnSwitchModeListener(new ModeSwitchView.OnSwitchModeListener() {
            @Override
            public void onSwitchToRecord() {
                if (mTakeFlag) {
                    mRecordView.setVisibility(View.VISIBLE);
                    mTakeView.setVisibility(View.INVISIBLE);
                    bindCameraVideoCapture();
                    mTakeFlag = false;
                }
                isRecording = true;
            }

            @Override
            public void onSwitchToTake() {
                if (!mTakeFlag) {
                    mRecordView.setVisibility(View.INVISIBLE);
                    mTakeView.setVisibility(View.VISIBLE);
                    bindCameraImageCapture();
                    mTakeFlag = true;
                }
                isRecording = false;

            }
        });

        // Face tracking is paused before LiveActivity opens, so the device does not react while
        // this screen is leaving.
        mLlToLive.setOnClickListener(v -> {
            isFront = false;
            startActivity(new Intent(CameraActivity.this, LiveActivity.class));
        });

        // Launches the first launcher app whose package name contains "gallery". If none is found
        // it opens an image picker, using ACTION_GET_CONTENT below API 19 and ACTION_OPEN_DOCUMENT
        // otherwise.
        mLlToAlbum.setOnClickListener(v -> {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(mainIntent,0);
            List<ResolveInfo> actualLocalApps = new ArrayList<>();
            for(int i = 0; i< pkgAppsList.size(); i++){
                if(pkgAppsList.get(i).activityInfo.packageName.contains("gallery")){
                    actualLocalApps.add(pkgAppsList.get(i));
                }
            }

            if(actualLocalApps.size()>0) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(actualLocalApps.get(0).activityInfo.packageName);
                startActivity(intent);
            }else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (Build.VERSION.SDK_INT < 19) {
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                } else {
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                }

                startActivity(intent);
            }
        });

        // Turning the countdown off also cancels any pending tick and re-arms the counter. Either
        // new value is then sent to the device when one is connected.
        mIvCountdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCountdownEnable) {
                    mCountdownEnable = false;
                    mIvCountdown.setImageResource(R.mipmap.ic_countdown);
                    mHandler.removeMessages(2);
                    duration = 4;
                    mTvCountdown.setVisibility(View.GONE);
                } else {
                    mCountdownEnable = true;
                    mIvCountdown.setImageResource(R.mipmap.ic_countdown_selected);
                }
                // The holder keeps the setting; its state reply restores it on the next start.
                if (FollowDeviceManager.getInstance().mFollowDevice != null) {
                    FollowDeviceManager.getInstance().mFollowDevice.setCountDown(mCountdownEnable);
                }
            }
        });
        // Only works on the back lens. CameraX torch state 0 is off and 1 is on, so each tap
        // toggles the torch and its icon; mCamera must already be bound.
        mIvFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLensFacing == CameraSelector.LENS_FACING_BACK) {
                    if (mCamera.getCameraInfo().getTorchState().getValue() == 0) {
                        setFlashLight(true);
                        mIvFlash.setImageResource(R.drawable.ic_cap_flash_selected);
                    } else if (mCamera.getCameraInfo().getTorchState().getValue() == 1) {
                        setFlashLight(false);
                        mIvFlash.setImageResource(R.drawable.ic_cap_flash);
                    }
                }
            }
        });
    }


    /**
     * Does nothing before a camera is bound.
     */
    public void setFlashLight(boolean open) {
        if (mCamera != null) {
            if (open) {
                mCamera.getCameraControl().enableTorch(true);
            } else {
                mCamera.getCameraControl().enableTorch(false);
            }
        }
    }


    /**
     * Asks for camera, all-files storage and audio permissions together.
     */
    private void requestCameraPermission() {
        XXPermissions.with(CameraActivity.this)
                .permission(Permission.CAMERA,Permission.MANAGE_EXTERNAL_STORAGE,Permission.RECORD_AUDIO)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // The camera is set up only when all three are granted. On a partial grant
                        // it asks again unless one is permanently denied, in which case nothing
                        // more happens and no camera is bound.
                        if (all) {
                            Log.d("权限", "相机已授权！");
                            // 设置相机
                            setUpCamera();
                        } else if (!XXPermissions.isPermanentDenied(CameraActivity.this, Permission.CAMERA,
                                Permission.MANAGE_EXTERNAL_STORAGE, Permission.RECORD_AUDIO)) {
                            // 不完全授权: asked again while the system still shows its dialog
                            requestCameraPermission();
                        }
                    }

                });
    }

    /**
     * The provider future completes on the main executor, so binding and the message run on the UI
     * thread. At least one lens must exist before binding.
     */
    private void setUpCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(CameraActivity.this);
        cameraProviderFuture.addListener(() -> {
            try {
                mCameraProvider = cameraProviderFuture.get();
                if (hasBackCamera() || hasFrontCamera()) {
                    if (mTakeFlag) {
                        bindCameraImageCapture();
                    } else {
                        bindCameraVideoCapture();
                    }
                } else {
                    Toast.makeText(CameraActivity.this, "无可用相机", Toast.LENGTH_SHORT).show();
                }

            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Binds preview and still capture for mLensFacing at a 16:9 target. unbindAll comes first
     * because only one use-case set is kept bound, so the video use case is released here.
     */
    private void bindCameraImageCapture() {
        DisplayMetrics metrics = new DisplayMetrics();
        mPreviewView.getDisplay().getRealMetrics(metrics);
        int screenAspectRatio = getAspectRatio(metrics.widthPixels, metrics.heightPixels);

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(mLensFacing)
                .build();

        mPreview = new Preview.Builder().build();

        mImageCapture = new ImageCapture.Builder()
                .setTargetAspectRatio(screenAspectRatio)
                .build();

        mCameraProvider.unbindAll();
        mCamera = mCameraProvider.bindToLifecycle(this, cameraSelector, mPreview, mImageCapture);

        // The preview gets its surface after binding, from the view that is shown on screen.
        mPreview.setSurfaceProvider(mPreviewView.getSurfaceProvider());
    }

    /**
     * Same as bindCameraImageCapture but with VideoCapture, which releases the image capture use
     * case.
     */
    private void bindCameraVideoCapture() {
        DisplayMetrics metrics = new DisplayMetrics();
        mPreviewView.getDisplay().getRealMetrics(metrics);
        int screenAspectRatio = getAspectRatio(metrics.widthPixels, metrics.heightPixels);

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(mLensFacing)
                .build();

        mPreview = new Preview.Builder().build();

        mVideoCapture = new VideoCapture.Builder()
                .setTargetAspectRatio(screenAspectRatio)
                .build();

        mCameraProvider.unbindAll();
        mCamera = mCameraProvider.bindToLifecycle(this, cameraSelector, mPreview, mVideoCapture);
        mPreview.setSurfaceProvider(mPreviewView.getSurfaceProvider());
    }

    /**
     * Removes the preview view and adds it back at index 0, the first child drawn and so behind
     * its siblings.
     */
    private void updateCameraUI() {
        ViewGroup container = (ViewGroup) mPreviewView.getParent();
        container.removeView(mPreviewView);
        container.addView(mPreviewView, 0);
    }

    /**
     * False when the provider is not ready or the camera information cannot be read.
     */
    private boolean hasBackCamera() {
        boolean hasCamera = false;
        if (mCameraProvider != null) {
            try {
                hasCamera = mCameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
            } catch (CameraInfoUnavailableException e) {
                e.printStackTrace();
            }
        }
        return hasCamera;
    }

    private boolean hasFrontCamera() {
        boolean hasCamera = false;
        if (mCameraProvider != null) {
            try {
                hasCamera = mCameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
            } catch (CameraInfoUnavailableException e) {
                e.printStackTrace();
            }
        }
        return hasCamera;
    }

    /**
     * Both dimensions are ignored; every bind uses 16:9.
     */
    private int getAspectRatio(int width, int height) {
        return AspectRatio.RATIO_16_9;

    }

    /**
     * Below Android N it also broadcasts ACTION_NEW_PICTURE. It then asks the media scanner to
     * index the file, using the MIME type derived from the extension, for example image/jpeg for
     * .jpeg and video/mp4 for .mp4.
     */
    private void onFileSaved(Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            sendBroadcast(new Intent(android.hardware.Camera.ACTION_NEW_PICTURE, uri));
        }
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.getPath()));
        // uri.getPath() is treated as a file path, which holds for the file Uris built in the
        // capture callbacks.
        MediaScannerConnection.scanFile(getApplicationContext(),
                new String[]{new File(uri.getPath()).getAbsolutePath()},
                new String[]{mimeType}, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d("相机", "Image capture scanned into media store: " + uri);
                    }
                });
    }

    /**
     * Looks up the views for the other methods; it must run before initListener, which
     * dereferences them.
     */
    private void initView() {
        mTvCountdown = findViewById(R.id.tv_countdown);

        mIvCountdown = findViewById(R.id.iv_sj_countdown);
        mIvBluetooth = findViewById(R.id.iv_bluetooth);
        mIvFlash = findViewById(R.id.iv_flash);
        mPreviewView = findViewById(R.id.view_finder);
        mIvLens = findViewById(R.id.iv_lens);
        mRecordView = findViewById(R.id.record_view);
        mTakeView = findViewById(R.id.take_view);
        mModeSwitchView = findViewById(R.id.scroll_view);
        mLlActionRow = findViewById(R.id.ll_action_row);
        mLlScrollArea = findViewById(R.id.ll_scroll_area);
        mLlToAlbum = findViewById(R.id.ll_to_album);
        mLlToLive = findViewById(R.id.ll_to_live);
        ivAlbum = findViewById(R.id.iv_album);
    }

    /**
     * Hidden with INVISIBLE rather than GONE, so the layout does not shift while recording.
     */
    private void hideActionView() {
        mLlActionRow.setVisibility(View.INVISIBLE);
        mLlScrollArea.setVisibility(View.INVISIBLE);
        mLlToAlbum.setVisibility(View.INVISIBLE);
        mLlToLive.setVisibility(View.INVISIBLE);
    }

    private void showActionView() {
        mLlActionRow.setVisibility(View.VISIBLE);
        mLlScrollArea.setVisibility(View.VISIBLE);
        mLlToAlbum.setVisibility(View.VISIBLE);
        mLlToLive.setVisibility(View.VISIBLE);
    }
    private RelativeLayout take_picture_help;
    //根据人脸数量改变背景
    private void setRenwuMode(int renwuCount) {
        // The icon colours show the face count: 0 greys both icons, 1 lights the single-person
        // icon, and any other count lights the group icon.
        if( renwuCount == 0){
            danrenImg.setBackground(getDrawable(R.mipmap.danren_gary));
            duorenImg.setBackground(getDrawable(R.mipmap.duoren_gary));
        }else if(renwuCount == 1){
            danrenImg.setBackground(getDrawable(R.mipmap.danren_green));
            duorenImg.setBackground(getDrawable(R.mipmap.duoren_gary));
        }else{
            danrenImg.setBackground(getDrawable(R.mipmap.danren_gary));
            duorenImg.setBackground(getDrawable(R.mipmap.duoren_green));
        }
    }
    /**
     * Brings the countdown flag and icon in line with the device's reported state. Unlike the icon
     * click, it leaves any countdown tick already pending alone.
     */
    @Override
    public void onDeviceStateChange(FollowDevice.FollowDeviceState state) {
        mCountdownEnable = state.isCountDownOpen();
        Log.d(TAG, "onDeviceStateChange: 来了"+mCountdownEnable);
        if (!mCountdownEnable) {
            mIvCountdown.setImageResource(R.mipmap.ic_countdown);
        } else {
            mIvCountdown.setImageResource(R.mipmap.ic_countdown_selected);
        }
    }

    /**
     * Marks the Bluetooth icon as connected.
     */
    @Subscribe
    public void onConnected(ConnectedEvent connectedEvent) {
        mIvBluetooth.setImageResource(R.drawable.ic_cap_bluetooth_selected);
    }

    /**
     * A disconnect shows the unconnected icon and then closes the screen through finish, which
     * releases every device.
     */
    @Subscribe
    public void onDisconnected(DisconnectedEvent disconnectedEvent) {
        mIvBluetooth.setImageResource(R.drawable.ic_cap_bluetooth);
        finish();
    }

    /**
     * Set in onCreate and cleared by destroyImageLoader; null means the loader is already gone.
     */
    private LoaderManager mLocalImageLoader;
    /**
     * Cover Uri of the last album row read in onLoadFinished.
     */
    Uri albumDataCoverUri; // 相册封面Uri
    /**
     * Loader id used in onCreate and destroyImageLoader; both must use the same id.
     */
    private static final int ALBUM_LOADER_ID = 1;

    /**
     * Any exception while building the cursor loader is swallowed and null is returned.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        try {
            return AlbumDataLoader.getImageLoaderWithoutBucketSort(this);
        }catch (Exception e){}
        return null;
    }

    /**
     * Reads only the first row of the cursor, shows its cover as the thumbnail, then closes the
     * cursor and destroys the loader, so the cover is loaded once per screen.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (data != null && !data.isClosed()) {
            data.moveToFirst();
            AlbumData albumData = AlbumData.valueOf(data);
            albumDataCoverUri = albumData.getCoverUri();
            // 预览图片

            if (ivAlbum != null) {
                int albumCornerWidth = (int) getResources().getDimension(R.dimen.dp4);
                new CameraMediaLoader().loadThumbnail(CameraActivity.this, ivAlbum,albumData.getCoverUri(), R.drawable.ic_cap_album,albumCornerWidth);
            }
            // The cursor is closed before the loader is destroyed; after that, only captured files
            // change the thumbnail.
            data.close();
            destroyImageLoader();
        }
    }

    /**
     * 销毁图片加载器
     */
    private void destroyImageLoader() {
        // Nulling the field makes repeated calls harmless.
        if (mLocalImageLoader != null) {
            mLocalImageLoader.destroyLoader(ALBUM_LOADER_ID);
            mLocalImageLoader = null;
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        //未实现功能
    }

}
