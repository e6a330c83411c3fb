/*
 * Controls a BLE phone holder over one GATT connection. sendKey writes a fresh key to the device.
 * Each command (left, right, stop, countdown, query) then builds a 16-byte frame, encodes it with
 * a seed derived from that key, and writes it as hex through BaseDevice.sendCommand. Only
 * queryState supplies a reply parser. The parser stores the countdown flag in the shared
 * FollowDeviceState singleton and notifies the one registered listener.
 */
package com.vellenia.followyou.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;

import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.blelibrary.utils.StringHexUtils;
import com.vellenia.followyou.utils.CheackUtils;

import java.util.Arrays;
import java.security.SecureRandom;

import static com.vellenia.followyou.common.Constants.TAG;

/**
 * Each instance wraps one GATT connection. sendKey must run before any command, because every command
 * frame is encoded from the key it sent.
 */
public class FollowDevice extends BaseDevice {
    private long seed = 0;
    public FollowDevice(Context context, BluetoothGatt bluetoothGatt) {
        super(context, bluetoothGatt);
    }

    /**
     * One SecureRandom shared by all instances fills the padding bytes; `nextInt() & 0xff` keeps
     * only the low 8 bits of each random int.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The key as generated by the last sendKey. Commands derive their seed from this unswapped
     * copy, while the device is sent the swapped form. It is null until sendKey runs.
     */
    private byte[] oldKey;
    // 生成新的密钥并发送给设备：2 字节随机数 + 16 字节密钥 + 2 字节随机数
    public void sendKey(){
        byte[] bytes = new byte[20];
        bytes[0] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[1] = (byte) (RANDOM.nextInt() & 0xff);
        oldKey = CheackUtils.getRandomkey();
        bytes[18] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[19] = (byte) (RANDOM.nextInt() & 0xff);
        // Only the swapped key goes on the wire, and only its first 16 bytes are copied into slots
        // 2–17. oldKey itself stays untouched for initjm in the command methods.
        byte[] swap = CheackUtils.swap(oldKey);
        for (int i = 0; i < 16; i++) {
            bytes[i + 2] = swap[i];
        }

        sendCommand(StringHexUtils.Bytes2HexString(bytes), null, null);
        Log.d(TAG, "Send Key");

    }

    //左
    public void toLeft(int speed) {
        // Frame layout shared by all five commands: byte 0 is always 0xaa, byte 1 picks the
        // command (f1 to f5), and byte 2 is the argument or random. Bytes 3–6 are random, and
        // bytes 7–15 stay zero before encoding.
        byte[] bytes = new byte[16];
        bytes[0] = (byte) 0xaa;
        bytes[1] = (byte) 0xf1;
        // Only the low byte of speed is sent, so 300 becomes 44 and -1 becomes 0xff; callers must
        // keep speed within 0–255.
        bytes[2] = (byte) (speed & 0xff);
        bytes[3] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[4] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[5] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[6] = (byte) (RANDOM.nextInt() & 0xff);
        // Recomputed from the current oldKey on every send, so a new sendKey takes effect on the next
        // command.
        seed = CheackUtils.initjm(oldKey);
        byte[] encoded = CheackUtils.encode(seed, bytes);
        sendCommand(StringHexUtils.Bytes2HexString(encoded), null, null);
        Log.d(TAG, "send To Left---" + speed + "," + StringHexUtils.Bytes2HexString(encoded));
    }

    //右
    public void toRight(int speed) {
        byte[] bytes = new byte[16];
        bytes[0] = (byte) 0xaa;
        bytes[1] = (byte) 0xf2;
        bytes[2] = (byte) (speed & 0xff);
        bytes[3] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[4] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[5] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[6] = (byte) (RANDOM.nextInt() & 0xff);
        seed = CheackUtils.initjm(oldKey);
        byte[] encoded = CheackUtils.encode(seed, bytes);
        sendCommand(StringHexUtils.Bytes2HexString(encoded), null, null);
        Log.d(TAG, "send To Right---" + speed + "," + StringHexUtils.Bytes2HexString(encoded));
    }

    //停
    public void stop() {
        byte[] bytes = new byte[16];
        bytes[0] = (byte) 0xaa;
        bytes[1] = (byte) 0xf3;
        // Stop has no argument, so byte 2 is random like bytes 3–6.
        bytes[2] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[3] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[4] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[5] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[6] = (byte) (RANDOM.nextInt() & 0xff);
        seed = CheackUtils.initjm(oldKey);
        byte[] encoded = CheackUtils.encode(seed, bytes);
        sendCommand(StringHexUtils.Bytes2HexString(encoded), null, null);
        Log.d(TAG, "send To Stop---" + StringHexUtils.Bytes2HexString(encoded));

    }


    //设置自拍倒计时
    public void setCountDown(boolean isOpen) {
        byte[] bytes = new byte[16];
        bytes[0] = (byte) 0xaa;
        bytes[1] = (byte) 0xf4;
        // 1 means on and 0 off; queryState reads the reply the same way, treating any non-zero
        // byte as on.
        bytes[2] = (byte) (isOpen ? 0x01 : 0x00);
        bytes[3] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[4] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[5] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[6] = (byte) (RANDOM.nextInt() & 0xff);
        Log.d(TAG, "1setCountDown: " + Arrays.toString(bytes));
        seed = CheackUtils.initjm(oldKey);
        byte[] encoded = CheackUtils.encode(seed, bytes);
        sendCommand(StringHexUtils.Bytes2HexString(encoded), null, null);
        Log.d(TAG, "2setCountDown---" + StringHexUtils.Bytes2HexString(encoded));
    }

    /**
     * This is the only command that passes a callback and a parser to sendCommand, so it is the
     * only way FollowDeviceState gets filled from the device.
     */
    public void queryState(AnalyticDataInterface.ReturnDataInterface<String> returnDataInterface) {
        byte[] bytes = new byte[16];
        bytes[0] = (byte) 0xaa;
        bytes[1] = (byte) 0xf5;
        bytes[2] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[3] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[4] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[5] = (byte) (RANDOM.nextInt() & 0xff);
        bytes[6] = (byte) (RANDOM.nextInt() & 0xff);
        seed = CheackUtils.initjm(oldKey);
        byte[] encoded = CheackUtils.encode(seed, bytes);
        sendCommand(StringHexUtils.Bytes2HexString(encoded), returnDataInterface, new AnalyticDataInterface<String>() {
            @Override
            public String notifiUuId() {
                return FollowDevice.this.getNotifyUUID();
            }

            @Override
            public String getTopString() {
                // Hex prefix handed to BaseDevice for this reply; its F5 matches the query's
                // command byte.
                return "BBF5";
            }

            @Override
            public String analyticData(String data) {
                // data is a hex string, so characters 4–5 are its third byte. For "BBF501…" that
                // is "01", giving true, while "00" gives false. A reply shorter than 6 characters
                // makes substring throw StringIndexOutOfBoundsException.
                FollowDeviceState.getInstance().isCountDownOpen = !data.substring(4, 6).equals("00");
                // The listener is optional; without one the flag is still stored in the singleton.
                if (mOnDeviceStateChangeListener != null) {
                    Log.d("同步状态2", "analyticData: ");
                    mOnDeviceStateChangeListener.onDeviceStateChange(FollowDeviceState.getInstance());
                }
                Log.d("同步状态1", "analyticData: 接收到数据" + data+"=="+FollowDeviceState.getInstance().isCountDownOpen);
                return data;
            }
        });
        Log.d(TAG, "queryState---" + StringHexUtils.Bytes2HexString(encoded));
    }

    @Override
    public String getServiceUUID() {
        return "0000ae3a-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getWriteUUID() {
        return "0000ae3b-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getNotifyUUID() {
        return "0000ae3c-0000-1000-8000-00805f9b34fb";
    }

    public static final String[] DEVICE_NAMES = {
            "SJCamera(BLE)",
            "YBZ-01",
            "BREAK-ai",
            "Soundlogic",
            "Xinlive",
            "Phone Stand",
            "Auto Phone Holder",
            "VIZATPP",
            "DM12654",
            "itek Gimbal",
            "7155N",
            "BK3431S",
            "ZCY881"
    };

    //设备状态变化对外接口
    public interface OnDeviceStateChangeListener {
        /**
         * Receives the process-wide singleton itself, not a copy, so its value can change after
         * the call.
         */
        void onDeviceStateChange(FollowDeviceState mFollowDeviceState);
    }

    //设置监听
    private OnDeviceStateChangeListener mOnDeviceStateChangeListener;

    /**
     * Holds one listener. A new call replaces the old one, and null stops notification.
     */
    public void setOnDeviceStateChangeListener(OnDeviceStateChangeListener onDeviceStateChangeListener) {
        mOnDeviceStateChangeListener = onDeviceStateChangeListener;
    }

    /**
     * 构造一个单例 维护当前设备某些的自拍杆的状态
     */
    public static class FollowDeviceState {
        /**
         * The private constructor plus the eagerly created static instance make this the only
         * FollowDeviceState, shared by every FollowDevice and listener.
         */
        private FollowDeviceState() {

        }

        private static FollowDeviceState sFollowDeviceState = new FollowDeviceState();

        public static FollowDeviceState getInstance() {
            return sFollowDeviceState;
        }

        /**
         * False until queryState's parser writes it directly or setCountDownOpen is called.
         */
        private boolean isCountDownOpen;

        public boolean isCountDownOpen() {
            return isCountDownOpen;
        }

        public void setCountDownOpen(boolean countDownOpen) {
            isCountDownOpen = countDownOpen;
        }
    }
}
