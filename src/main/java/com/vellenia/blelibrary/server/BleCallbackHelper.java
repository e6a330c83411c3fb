package com.vellenia.blelibrary.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * What BleManager reports, on the main thread; each callback does nothing until overridden.
 */
public class BleCallbackHelper {

    /**
     * A device whose advertised name is one of the scanned names was found.
     */
    public void scanDeviceCallBack(BluetoothDevice device) {
    }

    public void stopScanCallBack(boolean stopScanByUser) {
    }

    /**
     * The device is connected and its services are discovered.
     */
    public void connectedSuccessCallBack(BluetoothGatt bluetoothGatt) {
    }

    /**
     * The connection could not be made.
     */
    public void onError(BluetoothGatt gatt) {
    }

    /**
     * A connected device went away.
     */
    public void disConnectedCallBack(BluetoothGatt bluetoothGatt) {
    }
}
