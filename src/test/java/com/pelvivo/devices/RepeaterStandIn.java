// Stand-in for the Wi-Fi repeater ("E-box", the box that brings the patches' readings to the server over
// Wi-Fi), a test helper. It lives under src/test/java, not stubs/, because it acts through Robolectric's
// Bluetooth shadows (ShadowBluetoothDevice, ShadowBluetoothGatt, ShadowBluetoothLeScanner), which are on
// the test classpath only. Its code (printed on it as a QR code) is its MAC without colons, and it
// advertises under that MAC, as RepeaterActivity's scan looks for it. It accepts the app's GATT
// connection (a moment later, as a device does) and serves characteristic 0000fff6 (write and notify).
// It takes RepeaterActivity's 20-byte packets: [0] 'a' Wi-Fi name, 'b' password, 'c' server; [1] part
// '1' or '2'; [2] the whole field's length; [3..18] up to 16 bytes of the field (a second part holds
// bytes 16 on, a short field's second part is all zero); [19] the sum of the data bytes & 0xFF. The
// server packet holds a preset server's number 0..2 with [19] = 0x31 + number, or the host and port
// as text. It answers each part by notifying its command and part ("a1" .. "b2"), and the server packet
// with "d1" when it has joined the Wi-Fi network named, with the password given, among the networks in
// its reach, or "d2" (failed) when it cannot, or when a packet's length or checksum is wrong. A write
// with no value is no packet: it gets no answer.
package com.pelvivo.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pelvivo.repeater.RepeaterActivity;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class RepeaterStandIn {

    static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID KEY_UUID = UUID.fromString(RepeaterActivity.KEY_CHAR_UUID);
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String mac;
    /** The code printed on it: its MAC's 12 hex digits. */
    public final String code;
    public final BluetoothDevice device;
    /** The Wi-Fi networks in its reach: name -> password. */
    public final Map<String, String> networks = new HashMap<>();
    /** Every packet the app wrote to it, in order (null for a write with no value). */
    public final List<byte[]> packets = new ArrayList<>();
    /** The Wi-Fi network it joined last, its password, and the server it was told ("0".."2" for a preset, else host:port); null until it joins. */
    public String ssid, password, server;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Byte, byte[]> fields = new HashMap<>();  // 'a', 'b' -> bytes taken so far
    private final Map<Byte, Integer> totals = new HashMap<>(); // 'a', 'b' -> length its first part gave
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic key;
    private volatile boolean notifying;

    /** mac like "AA:BB:CC:DD:EE:FF". The device is the adapter's own object for that MAC. */
    public RepeaterStandIn(String mac) {
        this.mac = mac;
        this.code = mac.replace(":", "");
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // The app's connectGatt returns before the link comes up: accept runs later, on the main
        // looper, as a device answers a moment after it is asked.
        shadowOf(device).setGattConnectionInterceptor(g -> main.post(() -> accept(g)));
    }

    /**
     * Is heard by the phone: by every scan started from now on, and by the scans running now.
     * (The phone's Bluetooth must be on.)
     */
    public void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // The record is a single flags AD structure: length 2, type 0x01 (flags), value 0x06.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(new byte[]{0x02, 0x01, 0x06}), -60,
                SystemClock.elapsedRealtimeNanos());
        // This adds it to the shadow's scan results; the loop below reaches the scans already
        // running.
        shadowOf(scanner).addScanResult(result);
        // Copied, so a callback that stops its scan does not change the list while it is walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Serves its GATT service on the app's new link and connects. */
    private void accept(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        key = new BluetoothGattCharacteristic(KEY_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        key.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(key);
        shadow.addDiscoverableService(service);
        // Without this the shadow refuses the app's request to switch notifications on for the
        // key.
        shadow.allowCharacteristicNotification(key);

        // The shadow hands the app's requests to this callback; the repeater sees them, then the app
        // gets its answer.
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gt, int status, int newState) {
                app.onConnectionStateChange(gt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gt, int status) {
                app.onServicesDiscovered(gt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gt, BluetoothGattDescriptor descriptor, int status) {
                if (descriptor.getUuid().equals(CCCD_UUID)) {
                    // Only the last CCCD write counts: writing the disable value switches answers
                    // off again.
                    notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                app.onDescriptorWrite(gt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(gt, characteristic, status);
                // The app hears its write acknowledged first. The packet's answer is posted, so it
                // always arrives after that.
                if (characteristic.getUuid().equals(KEY_UUID)) {
                    packet(characteristic.getValue());
                }
            }
        });
        gatt = g;
        appCallback = app;
        // A new link starts the handshake over, and fields from an earlier link are dropped.
        // Networks, packets and the last join are kept.
        fields.clear();
        totals.clear();
        shadow.notifyConnection(mac);
    }

    /** Takes one packet; a write with no value is not a packet and gets no answer. */
    private void packet(byte[] p) {
        // A copy, so the app reusing its buffer cannot change what was recorded.
        packets.add(p == null ? null : p.clone());
        if (p == null) {
            return;
        }
        // Any 'a' or 'b' part that is not taken is answered "d2" too, not only the server packet.
        if (p.length != 20 || !take(p)) {
            answer('d', '2');
        }
    }

    /** Takes a well-formed packet and answers it; false if it is malformed or comes out of turn. */
    private boolean take(byte[] p) {
        byte cmd = p[0], part = p[1];
        int length = p[2] & 0xFF;
        if ((cmd == 'a' || cmd == 'b') && part == '1') {
            // A length over 32 passes here. Its second part is refused, so such a field never
            // becomes whole.
            byte[] data = data(p, Math.min(length, 16));
            if (data == null) {
                return false;
            }
            // A first part sent again replaces the earlier field and length, so resending restarts
            // that field.
            totals.put(cmd, length);
            fields.put(cmd, data);
        } else if ((cmd == 'a' || cmd == 'b') && part == '2' && totals.containsKey(cmd)) {
            int total = totals.get(cmd);
            if (total <= 16) {
                // the field fit the first part: this one is all zero
                if (!Arrays.equals(p, 2, 20, new byte[18], 0, 18)) {
                    return false;
                }
            } else {
                // Part 2 repeats the whole length and carries total - 16 bytes. For a 20-byte
                // password it has length 20 and 4 data bytes.
                byte[] rest = length == total && total <= 32 ? data(p, total - 16) : null;
                if (rest == null) {
                    return false;
                }
                // copyOf pads the 16 bytes of part 1 with zeros up to the total, and the rest is
                // then copied in at 16.
                byte[] whole = Arrays.copyOf(fields.get(cmd), total);
                System.arraycopy(rest, 0, whole, 16, rest.length);
                fields.put(cmd, whole);
            }
        } else if (cmd == 'c' && part == '1' && whole('a') && whole('b')) {
            String host = server(p);
            String name = new String(fields.get((byte) 'a'), StandardCharsets.UTF_8);
            String pwd = new String(fields.get((byte) 'b'), StandardCharsets.UTF_8);
            // An unknown network name gives null, which never equals the password. A failed join
            // leaves ssid, password and server as they were.
            if (host == null || !pwd.equals(networks.get(name))) {
                return false;
            }
            ssid = name;
            password = pwd;
            server = host;
            // A successful join is answered "d1", because part is '1'.
            cmd = 'd';
        } else {
            return false;
        }
        answer((char) cmd, (char) part);
        return true;
    }

    /** Both parts of the field have come. */
    private boolean whole(char cmd) {
        // A field of 16 bytes or fewer is whole after part 1 alone, since part 1 already stored
        // all of it.
        return totals.containsKey((byte) cmd) && fields.get((byte) cmd).length == totals.get((byte) cmd);
    }

    /** The n data bytes of a part, or null if the bytes after them are not zero or the checksum is wrong. */
    private static byte[] data(byte[] p, int n) {
        if (n < 0 || n > 16) {
            return null;
        }
        int sum = 0;
        for (int i = 3; i < 19; i++) {
            // Bytes after the n data bytes must be zero. The sum of signed bytes has the same low
            // 8 bits as the unsigned sum: 'a', 'b' (0x61, 0x62) gives 0xC3.
            if (i >= 3 + n && p[i] != 0) {
                return null;
            }
            sum += p[i];
        }
        return (sum & 0xFF) == (p[19] & 0xFF) ? Arrays.copyOfRange(p, 3, 3 + n) : null;
    }

    /** The server a 'c' packet names, or null if it is malformed. */
    private static String server(byte[] p) {
        int n = p[2] & 0xFF;
        // A preset has no data bytes and checksum 0x31 + n. Preset 1 is [2] = 1, [19] = 0x32.
        if (n <= 2 && Arrays.equals(p, 3, 19, new byte[16], 0, 16) && (p[19] & 0xFF) == 0x31 + n) {
            return String.valueOf(n);
        }
        byte[] host = data(p, n);
        // Length 0 with a zero checksum passes data() but names no server.
        return host == null || n == 0 ? null : new String(host, StandardCharsets.UTF_8);
    }

    /** Notifies the app (when it has switched notifications on), a moment later as a device does. */
    private void answer(char cmd, char part) {
        final byte[] value = {(byte) cmd, (byte) part};
        main.post(() -> {
            // An answer is dropped, not held back, when there is no link yet or notifications are
            // off when it falls due.
            if (gatt != null && notifying) {
                key.setValue(value);
                appCallback.onCharacteristicChanged(gatt, key, value);
            }
        });
    }
}
