package com.pelvivo.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.data.BleDevice;
import com.pelvivo.utils.MusicPlayer;

import java.util.UUID;

/**
 * One temperature patch in a device slot (0..2), over Android's Bluetooth LE GATT API.
 * The patch serves SERVICE_UUID with NOTIFY_UUID (its reports) and WRITE_UUID (one-byte commands).
 * A report is one notification, its first byte the kind:
 *   0x01 hi lo : temperature in tenths of a degree Celsius, big-endian (01 01 70 = 36.8 ℃)
 *   0x02 n     : battery level in percent
 *   0x03       : the patch came off the skin
 *   0x04       : patch fault
 * A dropped link is connected again after RECONNECT_DELAY, until remove().
 * Callbacks reach the listener on the main thread.
 */
public class SWDevice {

    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * The same descriptor as ZalvaZoGattInfo.CLIENT_CHARACTERISTIC_CONFIG.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final byte DATA_TEMP = 0x01;
    public static final byte DATA_BATTERY = 0x02;
    public static final byte DATA_FALLOFF = 0x03;
    public static final byte DATA_FAULT = 0x04;
    /**
     * Milliseconds, as Handler.postDelayed takes them.
     */
    public static final long RECONNECT_DELAY = 5000;

    /** What the owner (MyService) hears from the patch. */
    public interface Listener {
        void onConnectChanged(SWDevice device);

        void onData(SWDevice device, byte[] data);
    }

    protected Context context;
    /**
     * The slot index, passed back to MyService with every event.
     */
    public int select_tag;
    /**
     * -1 marks a free slot; removeAll sets it back.
     */
    public int userId = -1;
    public MusicPlayer musicPlayer;
    public Listener listener;

    private BluetoothDevice bluetoothDevice;
    private BluetoothGatt gatt;
    private boolean connected = false;
    private boolean removed = false;
    /**
     * GATT callbacks arrive on a binder thread; they hand over to the main thread through this
     * handler before touching the fields.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread; does nothing once removed or while a link exists.
            justConnect();
        }
    };

    public SWDevice(Context context, int select_tag) {
        this.context = context;
        this.select_tag = select_tag;
        this.musicPlayer = new MusicPlayer(context);
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * Keeps only the BluetoothDevice; the BleDevice's scan data is not kept.
     */
    public void setBleDevice(BleDevice bleDevice) {
        this.bluetoothDevice = bleDevice.getDevice();
    }

    public boolean isConnected() {
        return connected;
    }

    /** 0 = disconnected, anything else = connected. */
    public void setConnected(int state) {
        // Only until the next state change: the GATT callback overwrites it.
        connected = state != 0;
    }

    /** Connects the set device and keeps it connected (undoes remove()). */
    public void connectGatt() {
        // Cleared first, or justConnect would refuse to connect.
        removed = false;
        justConnect();
    }

    /** Starts a connection unless there is no device or a link is already open or pending. */
    public boolean justConnect() {
        // gatt stays set from connect until closed, so a pending connection is not started twice;
        // removed also stops a delayed reconnect that still fires.
        if (bluetoothDevice == null || gatt != null || removed) {
            return false;
        }
        // autoConnect false: a direct attempt that ends in a drop when it fails, which the
        // callback answers with a retry after RECONNECT_DELAY.
        gatt = bluetoothDevice.connectGatt(context, false, gattCallback);
        return true;
    }

    /** Closes the link; no broadcast follows. */
    public void disconnect() {
        // With gatt set to null, any late callback for this link fails the g != gatt check, so no
        // broadcast and no reconnect follow.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        connected = false;
    }

    /** Stops reconnecting. */
    public void remove() {
        removed = true;
        // Drops a reconnect already scheduled; an open link stays open.
        mainHandler.removeCallbacks(reconnect);
    }

    /** Frees the slot: no reconnecting, no link, no device, no user. */
    public void removeAll() {
        remove();
        disconnect();
        bluetoothDevice = null;
        // -1 makes the slot free for MyService.slotOf(-1).
        userId = -1;
    }

    public void sendKeyValue(byte[] keyValueBytes) {
        sendToDevice(keyValueBytes);
    }

    protected void sendToDevice(byte[] data) {
        // Writes are dropped while there is no link or service discovery has not finished.
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE_UUID);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_UUID);
        characteristic.setValue(data);
        gatt.writeCharacteristic(characteristic);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
            // Discovery starts at once on the binder thread; notifications are switched on in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            }
            // State changes are applied on the main thread in the order the callbacks arrive.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A link closed by disconnect() or replaced by a newer one is not reported.
                    if (g != gatt) {
                        return;
                    }
                    connected = newState == BluetoothProfile.STATE_CONNECTED;
                    if (!connected) {
                        // A closed client cannot be reused; with gatt null, justConnect may open a
                        // new one.
                        gatt.close();
                        gatt = null;
                        if (!removed) {
                            // Retried after 5 s unless remove() was called; justConnect checks
                            // removed again when it runs.
                            mainHandler.postDelayed(reconnect, RECONNECT_DELAY);
                        }
                    }
                    // Called for both connect and drop; isConnected() tells which.
                    if (listener != null) {
                        listener.onConnectChanged(SWDevice.this);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Without the patch service, notifications stay off and no reports arrive.
            BluetoothGattService service = g.getService(SERVICE_UUID);
            if (service == null) {
                return;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(NOTIFY_UUID);
            // Both steps are needed: setCharacteristicNotification enables local delivery only,
            // the descriptor write asks the patch to send.
            g.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Copied on the binder thread, since the next notification may overwrite the
            // characteristic's value before the main thread runs.
            final byte[] data = characteristic.getValue().clone();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops reports from a link closed or replaced meanwhile, and empty ones, so
                    // onData can always read data[0].
                    if (g == gatt && listener != null && data.length > 0) {
                        listener.onData(SWDevice.this, data);
                    }
                }
            });
        }
    };
}
