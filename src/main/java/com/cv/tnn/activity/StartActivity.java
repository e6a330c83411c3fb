/*
 * Entry screen that prepares on-device detection models and then finds, connects to and hands off
 * a Bluetooth follow device. On creation it copies every TNN model pair from assets into internal
 * storage and initialises Detector from one of them. It then shows an agreement dialog until
 * acceptance is stored. After acceptance, the scan button walks a chain: Bluetooth enabled,
 * location on, permissions granted, then a delayed handler message starts a name-filtered BLE
 * scan. The first scan result is connected; the first success builds the shared FollowDevice,
 * sends its key and opens KeepActivity, while an 8-second timeout restores the button if nothing
 * connects.
 */
package com.cv.tnn.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.cv.tnn.R;
import com.cv.tnn.model.Detector;
import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.vellenia.blelibrary.BleManager;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.server.BleCallbackHelper;
import com.vellenia.followyou.activity.BaseActivity;
import com.vellenia.followyou.activity.CameraActivity;
import com.vellenia.followyou.activity.HelpActivity;
import com.vellenia.followyou.activity.KeepActivity;
import com.vellenia.followyou.ble.FollowDevice;
import com.vellenia.followyou.ble.FollowDeviceManager;
import com.vellenia.followyou.event.ConnectedEvent;
import com.vellenia.followyou.event.DisconnectedEvent;
import com.vellenia.followyou.utils.StatusBar;
import com.vellenia.net.AbsRequestBack;
import com.vellenia.net.NetInterface;
import com.vellenia.net.api.NetDataAppVersion;
import com.vellenia.net.util.PrivacyPolicyUserAgreementUtil;
import com.vellenia.net.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class StartActivity extends BaseActivity {
    /**
     * 跳转到另一个页面
     */
    public static final int MSG_WHAT_ACTIVITY_NAV = 0;
    /**
     * 连接蓝牙
     */
    public static final int MSG_WHAT_CONNECT_BLE = 1;
    private static final String TAG = "StartActivity";
    private static final int PERMISSION_REQUEST_CODE = 123;
    /**
     * Request codes only distinguish the two system screens in onActivityResult; they live in a
     * different namespace from the handler message codes, so sharing the value 1 with
     * MSG_WHAT_CONNECT_BLE does not clash.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_LOCATION_SETTINGS = 2;
    /**
     * Static, so the three-hour throttle in getAppVersion spans every instance of this activity in
     * the process, not just the current one.
     */
    private static long lastAppversion = 0;
    private MaterialButton btn_start_scan;//开始扫描按钮

    /**
     * Acts as the "connection attempt in flight" guard: while it holds a device, further scan
     * results are not connected. It is cleared in onError, disConnectedCallBack and finish.
     */
    public List<BluetoothDevice> mFilteredList = new ArrayList<>();


    private TextView mTvVersion;
    private ProgressBar mProgressBar;
    private TextView scaning_tv;
    /**
     * Timeout handler, separate from handler below: showScanBtnNext posts MSG_WHAT_ACTIVITY_NAV
     * here 8000 ms after a scan starts. A successful first connection removes that message;
     * otherwise the scanning UI is reset and a toast asks the user to switch the device on.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_WHAT_ACTIVITY_NAV) {
                if (FollowDeviceManager.getInstance().mFollowDevice == null) {
                    btn_start_scan.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    scaning_tv.setVisibility(View.GONE);
                    Toast.makeText(StartActivity.this, getString(R.string.device_need_open), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_WHAT_CONNECT_BLE:
                    // A scan already running is left alone; otherwise any previous scan is stopped
                    // before a new one filtered by FollowDevice.DEVICE_NAMES starts.
                    if (!BleManager.getInstance(StartActivity.this).isScan()) {
                        BleManager.getInstance(StartActivity.this).stopScan();
                        BleManager.getInstance(StartActivity.this).scanDevice(FollowDevice.DEVICE_NAMES);
                    }

                    mProgressBar.setVisibility(View.VISIBLE);
                    btn_start_scan.setVisibility(View.GONE);
                    scaning_tv.setVisibility(View.VISIBLE);
                    Log.d("随拍", "开始扫描");
                    mProgressBar.setVisibility(View.VISIBLE);
                    // Arms the 8000 ms no-device timeout on mHandler for this scan attempt.
                    showScanBtnNext();
                    break;
                case MSG_WHAT_ACTIVITY_NAV:
                    //  关闭加载条
                    mProgressBar.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent();
                    btn_start_scan.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    scaning_tv.setVisibility(View.GONE);
                    // While CameraActivity.inSys is set, the UI is reset but KeepActivity is not
                    // started.
                    if (CameraActivity.inSys) {
                        return;
                    }
                    intent.setClass(StartActivity.this, KeepActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };
    /**
     * 是否秘钥
     */
    public static boolean isSendKey = false;
    /**
     * Time of the last scan result that got past the 3000 ms gate in scanDeviceCallBack.
     */
    private long lastConnTime;
    /**
     * 蓝牙连接回调助手
     */
    private BleCallbackHelper mBleCallbackHelper = new BleCallbackHelper() {
        @Override
        public void stopScanCallBack(boolean stopScanByUser) {
            super.stopScanCallBack(stopScanByUser);
            Log.d("随拍", "停止扫描");

        }

        @Override
        public void scanDeviceCallBack(BluetoothDevice device) {
            super.scanDeviceCallBack(device);
            Log.d("随拍", "2.扫描成功:" + device.getAddress() + "----" + (System.currentTimeMillis() - lastConnTime));
            // Example: a result at t=10,000 ms passes and stamps lastConnTime; one at 12,500 (diff
            // 2,500) is dropped. One at 13,100 passes the gate but still connects only if
            // mFilteredList is empty.
            if (System.currentTimeMillis() - lastConnTime < 3_000) {
                return;
            }
            lastConnTime = System.currentTimeMillis();

            // Only the first device seen while the list is empty is connected. Scanning stops
            // before connectDevice so no more results arrive during the attempt.
            if (mFilteredList.size() == 0) {
                mFilteredList.add(device);
                Log.d("随拍", "3.尝试连接");
                BleManager.getInstance(StartActivity.this).stopScan();
                BleManager.getInstance(StartActivity.this).connectDevice(device.getAddress());
            }
        }

        @Override
        public void connectedSuccessCallBack(BluetoothGatt bluetoothGatt) {
            super.connectedSuccessCallBack(bluetoothGatt);
            Log.d("随拍", "4.连接成功 mFollowDevice is null:" + (FollowDeviceManager.getInstance().mFollowDevice == null));
            // isSendKey is static, so only the first success after a reset builds the
            // FollowDevice, calls sendKey and registers it. Later successes only post ConnectedEvent.
            // The flag is cleared only in disConnectedCallBack and finish.
            if (!isSendKey) {
                isSendKey = true;
                FollowDeviceManager.getInstance().mFollowDevice = new FollowDevice(StartActivity.this, bluetoothGatt);
                FollowDeviceManager.getInstance().mFollowDevice.sendKey();
                // Cancels the 8-second timeout so its no-device toast never fires after a
                // successful connection.
                mHandler.removeMessages(MSG_WHAT_ACTIVITY_NAV);
                handler.sendEmptyMessageDelayed(MSG_WHAT_ACTIVITY_NAV, 500);
                //加入到连接列表
                DeviceConnectedBus.getInstance(StartActivity.this).addDevice(FollowDeviceManager.getInstance().mFollowDevice);
            }
            // Posted on every successful connection, including reconnects that skip the block
            // above.
            EventBus.getDefault().post(new ConnectedEvent());
        }

        @Override
        public void onError(BluetoothGatt gatt) {
            super.onError(gatt);
            Log.d("随拍", "连接错误");
            mFilteredList.clear();
            FollowDeviceManager.getInstance().mFollowDevice = null;
            if (!BleManager.getInstance(StartActivity.this).isScan()) {
                BleManager.getInstance(StartActivity.this).stopScan();
                BleManager.getInstance(StartActivity.this).scanDevice(FollowDevice.DEVICE_NAMES);
            }
        }


        @Override
        public void disConnectedCallBack(BluetoothGatt bluetoothGatt) {
            super.disConnectedCallBack(bluetoothGatt);
            Log.d("随拍", "断开连接");
            Toast.makeText(StartActivity.this, "蓝牙连接已断开，请重新连接", Toast.LENGTH_SHORT).show();
            DeviceConnectedBus.getInstance(StartActivity.this).removeAllDevice();
            mFilteredList.clear();
            FollowDeviceManager.getInstance().mFollowDevice = null;
            isSendKey = false;
            // Clears the cached GATT data for this connection before subscribers learn of the
            // disconnect.
            BleManager.getInstance(StartActivity.this).refreshDeviceCache(bluetoothGatt);
            EventBus.getDefault().post(new DisconnectedEvent());
        }

    };

    @Override
    protected void noDeviceResume() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        StatusBar.fitSystemBar(this);
        StatusBar.lightStatusBar(this, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        mTvVersion = findViewById(R.id.tv_version);
        mTvVersion.setText(getVersion());
        // 初始化加载条
        mProgressBar = findViewById(R.id.progress);

        btn_start_scan = findViewById(R.id.btn_start_scan);
        scaning_tv = findViewById(R.id.scaning_tv);
        // 设置按钮点击事件
        btn_start_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showAgreement returns false only when agreement is already stored, so until then
                // a press just shows, or keeps, the dialog instead of touching Bluetooth.
                if (!showAgreement()) {
                    openBluetooth();
                }
            }
        });

        View iv_direction = findViewById(R.id.iv_direction);
        iv_direction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartActivity.this, HelpActivity.class);
                // The "type" extra 3 selects what HelpActivity shows; the agreement links below
                // pass a "url" extra instead.
                intent.putExtra("type", 3);
                startActivity(intent);
            }
        });

        copyModelFromAssetsToData();
        initBody();
        // At launch this either shows the agreement dialog or, if already agreed, triggers the
        // throttled update check.
        showAgreement();
    }


    /**
     * Skips the check if the last one began less than 3 hours (10,800,000 ms) ago. The stamp is
     * set before the request, so a failed request also waits out the full interval.
     */
    private void getAppVersion() {
        if (System.currentTimeMillis() - lastAppversion < 3 * 60 * 60 * 1000) {
            return;
        }
        lastAppversion = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request is issued from a new thread. The reply's "versionNum" is compared
                // with the installed versionCode, e.g. installed 8 and server 9 shows the update
                // dialog. Any parse or lookup failure is printed and ignored.
                new NetDataAppVersion().lastVersion(null, new AbsRequestBack<JsonElement>() {
                    @Override
                    public void requestSuccessBack(JsonElement jsonElement) {
                        try {
                            JsonObject asJsonObject = jsonElement.getAsJsonObject();
                            int asInt = asJsonObject.getAsJsonPrimitive("versionNum").getAsInt();
                            int versionCode = NetInterface.getContext().getPackageManager().getPackageInfo(NetInterface.getContext().getPackageName(), 0).versionCode;
                            if (versionCode < asInt) {
                                // The dialog must be built on the UI thread because the success
                                // callback is not assumed to run there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
                                            builder.setMessage("有新的版本，体验更好哦，前往更新!");
                                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Uri u = Uri.parse("http://download.example/app");
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, u);
                                                    startActivity(intent);
                                                }
                                            });
                                            builder.setNeutralButton("取消", null);
                                            builder.create().show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Kept as a field so repeated calls can tell that a dialog is already on screen and not stack
     * a second one.
     */
    private Dialog agreementDialog = null;

    private TextView tvPrivacy;
    private TextView tvUserAgreement;

    /**
     * Any non-null stored value counts as agreed; the accept button writes "1".
     */
    private final String AGREEMENT_KEY = "pykey";

    /**
     * Returns true while the agreement dialog is or was just shown, and false once AGREEMENT_KEY is
     * stored. Only the false path checks for updates and lets the scan button open Bluetooth.
     * Accepting stores the key but does not start a scan, so the user presses the button again.
     */
    private boolean showAgreement() {
        String agreed = SharedPreferencesUtil.getString(AGREEMENT_KEY);


        if (agreed != null) {
            getAppVersion();
            return false;
        }

        if (agreementDialog != null && agreementDialog.isShowing()) {
            return true;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.user_agament_dialog, null);//loading的xml文件转为view对象
        RelativeLayout dialogView = view.findViewById(R.id.dialog_view);//加载我们自定义的布局
        agreementDialog = new Dialog(this, R.style.loading_dialog);//dialog,参数为主题，这里为自定义的主题
        agreementDialog.setContentView(dialogView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));//这里修改为自定义布局的大小
        // Not cancelable with Back, so the user must choose one of the two buttons.
        agreementDialog.setCancelable(false);//是否可以用“返回键”取消

        TextView userAgreement = view.findViewById(R.id.view5);
        userAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(StartActivity.this, HelpActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://www.vendor.example/appxieyi.html");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        TextView privacyPolicy = view.findViewById(R.id.view7);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(StartActivity.this, HelpActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://www.vendor.example/yinsizhengce.html");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });


        Button notUse = view.findViewById(R.id.notUseBt);
        notUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining closes the activity; the overridden finish also clears mFilteredList
                // and isSendKey.
                agreementDialog.dismiss();
                finish();
            }
        });

        Button ok = view.findViewById(R.id.okBt);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreementDialog.dismiss();
                SharedPreferencesUtil.putString(AGREEMENT_KEY, "1");
                // Records agreement for the net library too. The dialog only closes, with no
                // update check or scan until the next button press.
                PrivacyPolicyUserAgreementUtil.setAgreeed();
            }
        });

        agreementDialog.show();
        return true;
    }

    /**
     * 启动tnn
     */
    int NUM_THREAD = 1;
    /**
     * Index into TNN_MODEL_FILES, also passed to Detector. With 3 the FACE_PERSON_MODEL pair is
     * used.
     */
    int MODEL_ID = 3;
    boolean USE_GPU = true;
    public static final String FACE_MODEL = "face/rfb1.0_face_320_320.opt";
    public static final String FACE_LANDMARK_MODEL = "face_ldmks/rfb_landm_face_320_320_sim.opt";
    public static final String PERSON_MODEL = "person/rfb1.0_person_320_320_sim.opt";
    public static final String FACE_PERSON_MODEL = "face_person/rfb1.0_face_person_320_320_sim.opt";
    /**
     * Each entry is a base path under assets; ".tnnproto" and ".tnnmodel" are appended to form the
     * two files of one model.
     */
    public static String[] TNN_MODEL_FILES = new String[]{FACE_MODEL, FACE_LANDMARK_MODEL,PERSON_MODEL,FACE_PERSON_MODEL};

    // 人脸转向循环时间
    public static final int trun_loop_time = 10_000;
    public static final int trun_loop_value = 150;

    private void initBody() {
        // With MODEL_ID 3 this passes "face_person/rfb1.0_face_person_320_320_sim.opt.tnnproto"
        // and the matching ".tnnmodel" as paths relative to the files directory, plus that
        // directory with a trailing separator.
        Detector.init(TNN_MODEL_FILES[MODEL_ID] + ".tnnproto", TNN_MODEL_FILES[MODEL_ID] + ".tnnmodel", getFilesDir() + File.separator, MODEL_ID,
                NUM_THREAD, USE_GPU);
    }

    /**
     * 拷贝模型文件 到内部存储
     */
    protected void copyModelFromAssetsToData() {
        // All four models are copied, not just the one initBody uses, and they are rewritten on
        // each creation. Because the try wraps the whole loop, the first failing file stops every
        // later copy and the error is only printed.
        try {
            for (String f : TNN_MODEL_FILES) {
                String proto = f + ".tnnproto";
                String model = f + ".tnnmodel";
                Log.w("TAG", "copy model:" + f);
                copyAssetFileToFiles(this, proto);
                copyAssetFileToFiles(this, model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将assets文件拷贝到files目录
     *
     * @param context
     * @param fileName
     * @throws IOException
     */
    public void copyAssetFileToFiles(Context context, String fileName) throws IOException {
        // The whole asset is read into a buffer sized from is.available() with a single read call,
        // then written out in one write.
        InputStream is = context.getAssets().open(fileName);
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        is.close();
        // The target mirrors the asset path under the files directory, e.g.
        // "face/rfb1.0_face_320_320.opt.tnnproto" becomes
        // filesDir/face/rfb1.0_face_320_320.opt.tnnproto, so the subfolder is created first.
        File of = new File(context.getFilesDir() + File.separator + fileName);
        File parent = new File(of.getParent());
        if (!parent.exists()) {
            parent.mkdirs();
        }
        // An existing file is kept and then overwritten by the FileOutputStream, so older contents
        // are replaced.
        of.createNewFile();
        FileOutputStream os = new FileOutputStream(of);
        os.write(buffer);
        os.close();
    }

    private String getVersion() {
        PackageManager pm = this.getPackageManager();
        String result = "";
        try {
            PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
            // A versionName of "1.0.10" yields "v:1.0.10". The fallback below has no "v:" prefix.
            result = "v:" + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            result = "10.0";
        }
        Log.d("版本号", result);
        return result;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so BLE scan and connection callbacks reach this activity's
        // helper.
        BleManager.getInstance(this).registerCallback(mBleCallbackHelper);
    }

    /**
     * 打开蓝牙
     */
    private void openBluetooth() {

        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                //请求打开蓝牙设备
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else if (!isLocationEnable(this)) {
                setLocationService();
            } else {
                // Below API 21 nothing further happens, so no scan is ever started on those
                // versions.
                if (Build.VERSION.SDK_INT >= 21) {
                    openPermission();
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.not_granted_ble), Toast.LENGTH_SHORT).show();
        }


    }

    private void openPermission() {
        // All five permissions must be granted at once for the scan to be posted; one missing
        // permission sends the whole set through the request.
        final boolean permission = XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        if (permission) {
            //连接蓝牙
            handler.sendEmptyMessageDelayed(MSG_WHAT_CONNECT_BLE, 500);
            return;
        }
        String[] permissions = new String[]{Permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        XXPermissions.with(this).permission(permissions).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean allGranted) {

            }

            @Override
            public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                // A plain denial is silent; only a permanent denial shows the toast.
                if (doNotAskAgain) {
                    Toast.makeText(StartActivity.this, getString(R.string.not_granted_ble), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns false at the first permission not granted, and true when every one is granted or
     * none are passed.
     */
    private boolean checkPermissionAllGranted(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // 只要有一个权限没有被授予, 则直接返回 false
                return false;
            }
        }
        return true;
    }

    /**
     * 判断定位是否开启
     *
     * @param context
     * @return true 表示开启
     */
    private static boolean isLocationEnable(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    /**
     * 跳转到定位设置
     */
    private void setLocationService() {
        Intent locationIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(locationIntent, REQUEST_LOCATION_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                openBluetooth();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == REQUEST_LOCATION_SETTINGS) {
            if (isLocationEnable(this)) {
                openBluetooth();
            } else {
                setLocationService();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for PERMISSION_REQUEST_CODE are handled here.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                // 没有返回结果时不做处理
                if (grantResults.length > 0) {
                    //连接蓝牙
                    handler.sendEmptyMessageDelayed(MSG_WHAT_CONNECT_BLE, 500);
                }
            } else {
                // 有权限被拒绝，需要进行相应的处理
                Toast.makeText(this, getString(R.string.not_granted_ble), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    /**
     * Starts the 8000 ms no-device timeout handled by mHandler.
     */
    private void showScanBtnNext() {
        mHandler.sendEmptyMessageDelayed(MSG_WHAT_ACTIVITY_NAV, 8000);
    }

    /**
     * True only if cls resolves to a component that is the base activity of one of at most 10
     * running tasks reported by ActivityManager.
     */
    private boolean isExistMainActivity(Class<?> cls) {

        Intent intent = new Intent(this, cls);
        ComponentName cmpName = intent.resolveActivity(getPackageManager());
        boolean flag = false;
        if (cmpName != null) { // 说明系统中存在这个activity
            ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(10);
            for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
                if (taskInfo.baseActivity.equals(cmpName)) { // 说明它已经启动了
                    flag = true;
                    break;  //跳出循环，优化效率
                }
            }
        }
        return flag;
    }

    @Override
    public void finish() {
        // Clearing the guard list and the static isSendKey after super.finish lets the next
        // StartActivity instance connect and build a new FollowDevice from scratch.
        super.finish();
        mFilteredList.clear();
        isSendKey = false;
    }
}
