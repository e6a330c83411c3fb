/*
 * Finds BLE devices by advertised name, opens GATT connections to them and reports progress to
 * every registered BleCallbackHelper. A connection goes from connectDevice to a connected state
 * change, which starts service discovery, and then to connectedSuccessCallBack once discovery
 * succeeds. Any failure on the way goes through fail, which reports disConnectedCallBack if the
 * connection had reached the connected state and onError otherwise. GATT events read and change
 * mGatts and mConnected on the main handler. Writes and notifications go to the BaseDevice that
 * DeviceConnectedBus holds for the same connection.
 */
package com.vellenia.blelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.server.BleCallbackHelper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Scans for devices by advertised name, connects them and reports to the registered callbacks.
 * GATT events are handled on the main thread, where the callbacks run too.
 */
public class BleManager {
    private static final String TAG = "BleManager";
    /**
     * Built on the first getInstance call; later calls return it and ignore their context.
     */
    private static BleManager sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a callback may register another during a dispatch without breaking the
     * loop.
     */
    private final List<BleCallbackHelper> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Open connections, and of those the ones that reached the connected state.
     */
    private final Set<BluetoothGatt> mGatts = new LinkedHashSet<>();
    /**
     * Always a subset of mGatts; it decides whether fail and closeAll report a disconnect or, in
     * fail, an error.
     */
    private final Set<BluetoothGatt> mConnected = new LinkedHashSet<>();
    /**
     * Null until the first scanDevice; onScanResult reads it only while mScanning is true, which
     * is set after it.
     */
    private List<String> mScanNames;
    private boolean mScanning;

    private BleManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized BleManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BleManager(context);
        }
        return sInstance;
    }

    /**
     * Adds a callback; one already registered is not added twice.
     */
    public void registerCallback(BleCallbackHelper callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public boolean isScan() {
        return mScanning;
    }

    /**
     * Starts an LE scan that reports only devices whose advertised name is one of names.
     */
    public void scanDevice(String[] names) {
        // The LE scanner is null while Bluetooth is off; then no scan starts and mScanning keeps
        // its value.
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        mScanNames = Arrays.asList(names);
        mScanning = true;
        // No filters or settings, so every advertisement comes back and the name filter runs in
        // onScanResult.
        scanner.startScan(mScanCallback);
    }

    public void stopScan() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        // The stop is reported only for a scan marked running, so a second stopScan, or one after
        // onScanFailed, reports nothing.
        if (mScanning) {
            mScanning = false;
            dispatch(callback -> callback.stopScanCallBack(true));
        }
    }

    public void connectDevice(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // With autoConnect false the system tries a direct connection; the gatt is tracked before
        // any of its events are handled.
        BluetoothGatt gatt = device.connectGatt(mContext, false, mGattCallback);
        if (gatt != null) {
            mGatts.add(gatt);
        }
    }

    /**
     * Drops the system's cache of the device's services (a hidden call), so that the next
     * connection discovers them anew.
     */
    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // Reflection: any exception, such as the method being absent, ends in false rather
            // than a throw.
            return (Boolean) gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            Log.w(TAG, "refresh failed: " + e);
            return false;
        }
    }

    /**
     * Disconnects and closes every connection; each one that was connected is reported as
     * disconnected on the main thread, as the other GATT events are.
     */
    public void closeAll() {
        for (BluetoothGatt gatt : mGatts) {
            gatt.disconnect();
            gatt.close();
            if (mConnected.contains(gatt)) {
                mMainHandler.post(() -> dispatch(callback -> callback.disConnectedCallBack(gatt)));
            }
        }
        // Clearing makes GATT events still queued for these connections return early at their
        // contains checks.
        mGatts.clear();
        mConnected.clear();
    }

    private void dispatch(Consumer<BleCallbackHelper> event) {
        for (BleCallbackHelper callback : mCallbacks) {
            event.accept(callback);
        }
    }

    /**
     * Hands a GATT event to the registered device of that connection, on the main thread.
     */
    private void toDevice(BluetoothGatt gatt, Consumer<BaseDevice> event) {
        mMainHandler.post(() -> {
            BaseDevice device = DeviceConnectedBus.getInstance(mContext).getDevice(gatt);
            if (device != null) {
                event.accept(device);
            }
        });
    }

    private void fail(BluetoothGatt gatt) {
        // remove returns whether the gatt was there, so a connection that never connected is
        // reported as an error.
        boolean wasConnected = mConnected.remove(gatt);
        mGatts.remove(gatt);
        if (wasConnected) {
            dispatch(callback -> callback.disConnectedCallBack(gatt));
        } else {
            dispatch(callback -> callback.onError(gatt));
        }
        // Closed last, after the callbacks have been handed the gatt.
        gatt.close();
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            // A device with no name is dropped; nothing removes duplicates, so one device can be
            // reported on each advertisement.
            if (mScanning && name != null && mScanNames.contains(name)) {
                dispatch(callback -> callback.scanDeviceCallBack(device));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "scan failed: " + errorCode);
            // Only the flag changes: no stopScanCallBack is sent for a failed scan.
            mScanning = false;
        }
    };

    /**
     * Runs on the system's binder thread: every event is handed to the main thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mMainHandler.post(() -> {
                // Ignores connections already closed by closeAll or fail.
                if (!mGatts.contains(gatt)) {
                    return;
                }
                // A successful connect starts discovery; a disconnect or any non-success status
                // fails the connection; any other state, such as connecting with success, changes
                // nothing.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    mConnected.add(gatt);
                    // Added to mConnected first, so if discovery can't start, fail reports a
                    // disconnect rather than an error.
                    if (!gatt.discoverServices()) {
                        fail(gatt);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    fail(gatt);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mMainHandler.post(() -> {
                if (!mGatts.contains(gatt)) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Success is reported only after discovery, so a BaseDevice built now can find
                    // its service and characteristics.
                    dispatch(callback -> callback.connectedSuccessCallBack(gatt));
                } else {
                    // Disconnect before fail closes the gatt, ending the link that did connect.
                    gatt.disconnect();
                    fail(gatt);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The write status is ignored: any completed write frees the device's queue for its
            // next operation.
            toDevice(gatt, BaseDevice::onCharacteristicWrite);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            toDevice(gatt, device -> device.onDescriptorWrite(descriptor));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // The copy keeps the bytes as they arrived, since the device reads them later on the
            // main thread.
            byte[] copy = value.clone();
            toDevice(gatt, device -> device.onCharacteristicChanged(characteristic.getUuid().toString(), copy));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // From Android 13 on the system calls both forms: the one above handles it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Before Android 13 only this form is called, and the value is read from the
                // characteristic.
                onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
            }
        }
    };
}
