/*
 * Stand-in for the phone holder, a Bluetooth LE device that can't be had here. It plays the
 * holder on Robolectric's Bluetooth shadows for the start program and the tests: it advertises a
 * name, accepts the connection, offers service ae3a with write ae3b and notify ae3c, takes the key
 * frame, decodes every later frame with that key (as the holder's firmware does, with the same
 * native-lib scheme), keeps each command and argument, and answers the state query.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.vellenia.followyou.utils.CheackUtils;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class HolderStandIn {
    public static final UUID SERVICE = UUID.fromString("0000ae3a-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ae3b-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ae3c-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int QUERY_STATE = 0xf5;

    /**
     * One decoded frame: the command byte and its argument byte.
     */
    public static class Command {
        public final int command;
        public final int argument;

        Command(int command, int argument) {
            this.command = command;
            this.argument = argument;
        }

        @Override
        public String toString() {
            return String.format("%02x:%d", command, argument);
        }
    }

    public final BluetoothDevice device;
    public final List<Command> commands = new ArrayList<>();
    /**
     * Every frame as it arrived, before decoding.
     */
    public final List<byte[]> frames = new ArrayList<>();
    /**
     * The countdown setting the holder reports in its state.
     */
    public boolean countDownOpen;
    public byte[] key;
    public BluetoothGatt gatt;
    private long seed;
    private boolean notifying;
    /**
     * When false the holder refuses connections: connectGatt reports a failed connection.
     */
    public boolean accepting = true;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public HolderStandIn(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * Advertises: the running scans see it now, and later scans at their start.
     */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, -50, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * The holder drops the link (switched off, out of range).
     */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    public Command lastCommand() {
        return commands.isEmpty() ? null : commands.get(commands.size() - 1);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        if (!accepting) {
            // A connection attempt that fails, as a GATT error 133 does.
            shadowOf(newGatt).getGattCallback().onConnectionStateChange(newGatt, 133, BluetoothGatt.STATE_DISCONNECTED);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyCharacteristic);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notifyCharacteristic);
        BluetoothGattCallback app = shadowOf(newGatt).getGattCallback();
        // Sits between the shadow and the app to see every write as the holder would receive it.
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] frame = characteristic.getValue().clone();
                app.onCharacteristicWrite(g, characteristic, status);
                receive(frame);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
                app.onCharacteristicChanged(g, characteristic, value);
            }
        });
        shadowOf(newGatt).notifyConnection(device.getAddress());
    }

    private void receive(byte[] frame) {
        frames.add(frame);
        if (frame.length == 20) {
            // The key frame: 2 random bytes, the swapped 16-byte key, 2 random bytes.
            key = CheackUtils.swap(Arrays.copyOfRange(frame, 2, 18));
            seed = CheackUtils.initjm(key);
            return;
        }
        if (key == null) {
            return;
        }
        byte[] plain = CheackUtils.encode(seed, frame);
        if ((plain[0] & 0xff) != 0xaa) {
            return;
        }
        Command command = new Command(plain[1] & 0xff, plain[2] & 0xff);
        commands.add(command);
        if (command.command == QUERY_STATE && notifying) {
            byte[] state = {(byte) 0xbb, (byte) 0xf5, (byte) (countDownOpen ? 1 : 0)};
            notifyCharacteristic.setValue(state);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, state);
        }
    }
}
