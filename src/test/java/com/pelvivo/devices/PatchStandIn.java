// Stand-in for the body-temperature patch (the BLE device the app binds and monitors), a test helper.
// It lives under src/test/java, not stubs/, because it acts through Robolectric's Bluetooth shadows
// (ShadowBluetoothDevice, ShadowBluetoothGatt, ShadowBluetoothLeScanner), which are on the test
// classpath only. It advertises as a patch (its name is its code "V01" + the MAC's last 6 hex digits,
// its MAC, a scan record with the patch mark 06 01 06 B0 in its manufacturer data, as FindQRActivity
// looks for), accepts the app's GATT connection and serves SWDevice.SERVICE_UUID, sends its reports as
// notifications in SWDevice's format, and takes the one-byte commands of SwDeviceNew (0x09 turns it
// off and drops the link; an off patch answers no connection).
package com.pelvivo.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.pelvivo.ble.SWDevice;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class PatchStandIn {

    public static final byte CMD_CLOSE = 0x09;

    public final String mac;
    /** The code printed on the patch (its QR code): "V01" + the MAC's last 6 hex digits. */
    public final String code;
    public final BluetoothDevice device;
    /** Signal strength its advertisements are heard with. */
    public int rssi = -50;
    /** Every command byte the app wrote to it, in order. */
    public final List<Byte> commands = new ArrayList<>();

    private boolean on = true;
    private BluetoothGatt gatt;
    private BluetoothGatt pending;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notify;
    private boolean notifying;

    /** mac like "AA:BB:CC:DD:EE:FF". The device is the adapter's own object for that MAC. */
    public PatchStandIn(String mac) {
        this.mac = mac;
        // For "AA:BB:CC:DD:EE:FF" the colons go, leaving "AABBCCDDEEFF", and substring(6) keeps
        // "DDEEFF", so code is "V01DDEEFF". This needs a MAC in that colon form.
        this.code = "V01" + mac.replace(":", "").substring(6);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(code);
        shadowOf(device).setGattConnectionInterceptor(new org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt g) {
                // The link is kept even when the patch is off, but it is then never connected, so
                // the app's connect gets no answer.
                pending = g;
                if (on) {
                    accept();
                }
            }
        });
    }

    /** The advertisement: flags, the name, manufacturer data holding the patch mark. */
    public byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        // The AD length counts the type byte too: a nine-character code gives 10, followed by type
        // 0x09 (complete local name).
        out.write(code.length() + 1);
        out.write(0x09);
        out.write(code.getBytes(), 0, code.length());
        // Length 5 covers type 0xFF plus the four mark bytes.
        out.write(new byte[]{0x05, (byte) 0xFF, 0x06, 0x01, 0x06, (byte) 0xB0}, 0, 6);
        return out.toByteArray();
    }

    /**
     * Is heard by the phone: by every scan started from now on, and by the scans running now.
     * (The phone's Bluetooth must be on: shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true).)
     */
    public void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi, SystemClock.elapsedRealtimeNanos());
        shadowOf(scanner).addScanResult(result);
        // This walks a copy, so a callback that stops its scan does not change the list being
        // iterated.
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public boolean isOn() {
        return on;
    }

    /** The app holds a link to it. */
    public boolean isConnected() {
        return gatt != null;
    }

    /** The app has switched its notifications on: reports reach it. */
    public boolean isNotifying() {
        return notifying;
    }

    /** The link drops (out of range); the patch stays on. */
    public void dropLink() {
        if (gatt != null) {
            // This goes through the wrapping callback set in accept(), which clears gatt and
            // notifying.
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    /** Sends a reading (℃, one decimal). Returns false when the app does not listen. */
    public boolean sendTemperature(double celsius) {
        // 36.6 gives 366, sent big-endian as 0x01 0x6E. Values outside 0 to 6553.5 wrap in the two
        // bytes.
        int tenths = (int) Math.round(celsius * 10);
        return send(SWDevice.DATA_TEMP, (byte) (tenths >> 8), (byte) tenths);
    }

    public boolean sendBattery(int percent) {
        return send(SWDevice.DATA_BATTERY, (byte) percent);
    }

    public boolean sendFallOff() {
        return send(SWDevice.DATA_FALLOFF);
    }

    public boolean sendFault() {
        return send(SWDevice.DATA_FAULT);
    }

    private boolean send(byte... data) {
        // Without an enabled notification the app would get a report it never asked for, so the
        // report is dropped.
        if (gatt == null || !notifying) {
            return false;
        }
        // The value is set first so an app reading the characteristic sees the same bytes as the
        // callback argument.
        notify.setValue(data);
        appCallback.onCharacteristicChanged(gatt, notify, data);
        return true;
    }

    /** Serves the patch's GATT service on the pending link, answers writes, and connects. */
    private void accept() {
        final BluetoothGatt g = pending;
        pending = null;
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(SWDevice.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(SWDevice.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(SWDevice.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(SWDevice.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(write);
        shadow.addDiscoverableService(service);
        // This lets the app's setCharacteristicNotification on this characteristic succeed.
        shadow.allowCharacteristicNotification(notifyCharacteristic);

        // The shadow hands the app's requests to this callback; the patch sees them, then the app
        // gets its answer.
        final BluetoothGattCallback app = shadow.getGattCallback();
        // The wrapper must be in place before notifyConnection so every state change passes
        // through it.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gt, int status, int newState) {
                // Only the current link's disconnect clears the state, so a stale link cannot
                // reset a newer one.
                if (newState == BluetoothProfile.STATE_DISCONNECTED && gt == gatt) {
                    gatt = null;
                    notifying = false;
                }
                app.onConnectionStateChange(gt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gt, int status) {
                app.onServicesDiscovered(gt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gt, BluetoothGattDescriptor descriptor, int status) {
                if (descriptor.getUuid().equals(SWDevice.CCCD_UUID)) {
                    // Any other CCCD value, such as disable, switches reports off.
                    notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                app.onDescriptorWrite(gt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gt, BluetoothGattCharacteristic characteristic, int status) {
                // The app gets its write answer before the command acts, so after 0x09 it sees the
                // write succeed before the disconnect.
                app.onCharacteristicWrite(gt, characteristic, status);
                byte[] value = characteristic.getValue();
                // Only one-byte writes count as commands. Longer writes are neither recorded nor
                // acted on.
                if (value != null && value.length == 1) {
                    command(value[0]);
                }
            }
        });
        // State is set before notifyConnection, so the app can send and see isConnected from
        // inside its connected callback.
        gatt = g;
        appCallback = app;
        notify = notifyCharacteristic;
        notifying = false;
        shadow.notifyConnection(mac);
    }

    private void command(byte command) {
        commands.add(command);
        if (command == CMD_CLOSE) {
            // Nothing turns the patch on again, so every later connection attempt stays
            // unanswered.
            on = false;
            dropLink();
        }
    }
}
