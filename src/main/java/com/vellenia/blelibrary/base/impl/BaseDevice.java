package com.vellenia.blelibrary.base.impl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.blelibrary.utils.StringHexUtils;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * One connected device: commands go to its write characteristic one at a time, and replies come
 * back as notifications of its notify characteristic.
 */
public abstract class BaseDevice {
    /**
     * The Client Characteristic Configuration descriptor, which switches notifications on.
     */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final Context mContext;
    protected final BluetoothGatt mBluetoothGatt;
    /**
     * GATT allows one operation in flight: the others wait here.
     */
    private final Queue<GattOperation> mPending = new ArrayDeque<>();
    private boolean mBusy;
    private AnalyticDataInterface<?> mAnalytic;
    private AnalyticDataInterface.ReturnDataInterface<?> mReturn;
    private OnNotificationFinishListener mNotificationFinishListener;

    public BaseDevice(Context context, BluetoothGatt bluetoothGatt) {
        mContext = context;
        mBluetoothGatt = bluetoothGatt;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public abstract String getServiceUUID();

    public abstract String getWriteUUID();

    public abstract String getNotifyUUID();

    /**
     * Writes the bytes of hex to the write characteristic. With a parser, the next notification
     * that starts with its top string is parsed and handed to returnDataInterface.
     */
    public <T> void sendCommand(String hex, AnalyticDataInterface.ReturnDataInterface<T> returnDataInterface,
                                AnalyticDataInterface<T> analyticDataInterface) {
        enqueue(() -> {
            BluetoothGattCharacteristic characteristic = characteristic(getWriteUUID());
            if (characteristic == null) {
                return false;
            }
            if (analyticDataInterface != null) {
                mAnalytic = analyticDataInterface;
                mReturn = returnDataInterface;
            }
            characteristic.setValue(StringHexUtils.hexString2Bytes(hex));
            return mBluetoothGatt.writeCharacteristic(characteristic);
        });
    }

    /**
     * Switches notifications of the notify characteristic on; listener runs once the device took
     * the setting.
     */
    public void setNotificationFilsh(OnNotificationFinishListener listener) {
        mNotificationFinishListener = listener;
        enqueue(() -> {
            BluetoothGattCharacteristic characteristic = characteristic(getNotifyUUID());
            if (characteristic == null || !mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
                return false;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
            if (descriptor == null) {
                return false;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return mBluetoothGatt.writeDescriptor(descriptor);
        });
    }

    /**
     * BleManager: the last characteristic write is done.
     */
    public void onCharacteristicWrite() {
        synchronized (this) {
            mBusy = false;
        }
        next();
    }

    /**
     * BleManager: the notification setting was written.
     */
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        synchronized (this) {
            mBusy = false;
        }
        if (mNotificationFinishListener != null) {
            mNotificationFinishListener.onNotificationFinish(descriptor.getCharacteristic().getUuid().toString());
        }
        next();
    }

    /**
     * BleManager: a notification came from the characteristic uuid.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onCharacteristicChanged(String uuid, byte[] value) {
        String hex = StringHexUtils.Bytes2HexString(value);
        AnalyticDataInterface analytic;
        AnalyticDataInterface.ReturnDataInterface returnData;
        synchronized (this) {
            analytic = mAnalytic;
            returnData = mReturn;
            if (analytic == null || !uuid.equalsIgnoreCase(analytic.notifiUuId()) || !hex.startsWith(analytic.getTopString())) {
                return;
            }
            mAnalytic = null;
            mReturn = null;
        }
        Object data = analytic.analyticData(hex);
        if (returnData != null) {
            returnData.returnValue(data);
            returnData.receiveComplete();
        }
    }

    private BluetoothGattCharacteristic characteristic(String uuid) {
        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(getServiceUUID()));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    private synchronized void enqueue(GattOperation operation) {
        mPending.add(operation);
        next();
    }

    private synchronized void next() {
        while (!mBusy && !mPending.isEmpty()) {
            // An operation that could not start frees the turn for the next one.
            mBusy = mPending.poll().start();
        }
    }

    private interface GattOperation {
        boolean start();
    }

    public interface OnNotificationFinishListener {
        void onNotificationFinish(String notifyUuid);
    }
}
