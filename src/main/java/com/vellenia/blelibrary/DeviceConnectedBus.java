/*
 * Keeps the BaseDevice objects that BleManager searches to route each connection's GATT events.
 * One shared instance holds a copy-on-write list, so a lookup can run while devices are added or
 * cleared.
 */
package com.vellenia.blelibrary;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.vellenia.blelibrary.base.impl.BaseDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connected devices; BleManager hands each the GATT events of its own connection.
 */
public class DeviceConnectedBus {
    private static DeviceConnectedBus sInstance;
    private final List<BaseDevice> mDevices = new CopyOnWriteArrayList<>();

    public static synchronized DeviceConnectedBus getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceConnectedBus();
        }
        return sInstance;
    }

    public void addDevice(BaseDevice device) {
        if (!mDevices.contains(device)) {
            mDevices.add(device);
        }
    }

    public void removeAllDevice() {
        mDevices.clear();
    }

    /**
     * The registered device of that connection, or null.
     */
    public BaseDevice getDevice(BluetoothGatt gatt) {
        for (BaseDevice device : mDevices) {
            // An identity match against the gatt that connectDevice got; if several devices share
            // one, the first added wins.
            if (device.getBluetoothGatt() == gatt) {
                return device;
            }
        }
        return null;
    }
}
