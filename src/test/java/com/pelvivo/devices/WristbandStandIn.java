// Stand-in for the smart wristband that the bundled device SDK cn.zalvazo.vigor.api drives
// (ZalvaZoSWatchBleEntity's watch), a test helper. It lives under src/test/java, not stubs/, because it
// acts through Robolectric's Bluetooth shadows (ShadowBluetoothAdapter's LE scan callbacks and
// ShadowBluetoothLeScanner, ShadowBluetoothDevice, ShadowBluetoothGatt, ShadowBluetoothManager), which are
// on the test classpath only. It advertises under its name, answers a GATT connection while in range, and
// serves service fff0 (notify fff1, write fff3). It takes apart the packets the SDK writes to fff3: 20 bytes
// each; packet 0 = seq 0, flags, cmd, cmd2 (0x80 write, 0x00 read request), ctrl, value, 4 extra bytes,
// the payload size (4 bytes, little-endian), 6 payload bytes; then seq 1..250 (wrapping to 1) and 19 payload
// bytes. It keeps every complete command, and answers a read of all health records (cmd 2, ctrl 0xFF) with
// its 8-byte records framed the same way on fff1, asking for acks: it sends 10 packets, then waits for the
// app's ack [00 40 lastSeq status] (status 0 go on, 0xFE all received). It also serves a firmware (OAD)
// service: a write to its identify characteristic is answered with the firmware version, and image blocks
// [block number lo, hi, 16 bytes] written to its block characteristic are collected in order. The SDK names
// no OAD UUIDs (its OAD packer is driven by the caller's own proxy), so the common TI OAD ones are used.
// Its battery service has a level that it only notifies (a read of it doesn't start).
// Every answer, a disconnect's too, comes one connection interval later on the main looper, as over the
// air, and a closed client hears none, as on Android; tests let that time pass with
// shadowOf(getMainLooper()).idleFor(...).
package com.pelvivo.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class WristbandStandIn {

    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID OAD_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID OAD_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    static final UUID BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** One BLE connection interval, in ms. */
    static final int INTERVAL = 8;
    /** How long an answer to a connected phone takes, in ms: 0 is a link faster than the clock's tick. */
    public int interval = INTERVAL;

    /** One command the app sent, taken apart. */
    public static class Frame {
        public int flags, cmd, cmd2, ctrl, value;
        public byte[] ext = new byte[4];
        public byte[] payload;
        int size, received, seq;

        public boolean isRead() {
            return cmd2 == 0x00;
        }
    }

    public final String mac;
    public final String name;
    public final BluetoothDevice device;
    /** Signal strength its advertisements are heard with. */
    public int rssi = -60;
    /** Out of range it is not heard and connection attempts go unanswered. */
    public boolean inRange = true;
    /** The status its write acknowledgements carry. */
    public int writeStatus = BluetoothGatt.GATT_SUCCESS;
    public byte[] firmwareVersion = "V1.0.3".getBytes();
    /** Every complete command the app wrote, in order. */
    public final List<Frame> frames = Collections.synchronizedList(new ArrayList<Frame>());
    /** The app's acks to its data: [00 40 lastSeq status]. */
    public final List<byte[]> acks = Collections.synchronizedList(new ArrayList<byte[]>());
    /** The firmware image received in blocks. */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();

    private final Handler air = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream records = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final Set<UUID> notifying = new HashSet<>();
    private Frame incoming;
    private List<byte[]> outgoing;
    private int sent;
    private int nextBlock;

    /** mac like "AA:BB:CC:DD:EE:FF". The device is the adapter's own object for that MAC. */
    public WristbandStandIn(String mac, String name) {
        this.mac = mac;
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(final BluetoothGatt g) {
                if (inRange) {
                    // A connection always takes INTERVAL, not the interval field. Out of range,
                    // the app never hears a state change at all.
                    air.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            accept(g);
                        }
                    }, INTERVAL);
                }
            }
        });
    }

    /** The advertisement: flags and the complete local name. */
    public byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        // The length counts the type byte. For the name "B1" this is 03 09 'B' '1'.
        out.write(name.length() + 1);
        out.write(0x09);
        out.write(name.getBytes(), 0, name.length());
        return out.toByteArray();
    }

    /** Is heard once by the scans running now (both LE scan APIs), if in range. */
    public void advertise() {
        if (!inRange) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Copied, so a callback that stops its scan does not change the list while it is walked.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, scanRecord());
        }
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(scanRecord()), rssi, SystemClock.elapsedRealtimeNanos()));
    }

    public synchronized boolean isConnected() {
        return gatt != null;
    }

    /** The app has switched on notifications of that characteristic. */
    public synchronized boolean isNotifying(UUID characteristic) {
        return notifying.contains(characteristic);
    }

    /** The last command the app sent with that cmd and ctrl, or null. */
    public Frame frame(int cmd, int ctrl) {
        synchronized (frames) {
            for (int i = frames.size() - 1; i >= 0; i--) {
                if (frames.get(i).cmd == cmd && frames.get(i).ctrl == ctrl) {
                    return frames.get(i);
                }
            }
        }
        return null;
    }

    // Health records, 8 bytes each: [0] kind, [1..4] local wall-clock seconds, [5] extra, [6..7] value.

    public synchronized void addSport(int type, long utcSeconds, int extra, int steps) {
        record(type, utcSeconds, extra, steps);
    }

    public synchronized void addSleep(int type, long utcSeconds, int amount) {
        record(0x40 | type, utcSeconds, 0, amount);
    }

    public synchronized void addHeartRate(long utcSeconds, int bpm) {
        record(0x80, utcSeconds, 0, bpm);
    }

    private void record(int kind, long utcSeconds, int extra, int value) {
        // Only the raw offset is added, never daylight time: at UTC+8, 28,800 s is added. Fields
        // are little-endian, so 1234 steps is D2 04.
        int local = (int) (utcSeconds + TimeZone.getDefault().getRawOffset() / 1000);
        records.write(new byte[]{(byte) kind, (byte) local, (byte) (local >> 8), (byte) (local >> 16),
                (byte) (local >> 24), (byte) extra, (byte) value, (byte) (value >> 8)}, 0, 8);
    }

    /** Serves its GATT services on the link, follows the app's requests, and connects. */
    private synchronized void accept(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = notifying(NOTIFY, 0);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService oad = new BluetoothGattService(OAD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic identify = notifying(OAD_IDENTIFY, BluetoothGattCharacteristic.PROPERTY_WRITE);
        oad.addCharacteristic(identify);
        oad.addCharacteristic(new BluetoothGattCharacteristic(OAD_BLOCK,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService battery = new BluetoothGattService(BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = notifying(BATTERY_LEVEL, 0);
        battery.addCharacteristic(level);
        shadow.addDiscoverableService(service);
        shadow.addDiscoverableService(oad);
        shadow.addDiscoverableService(battery);
        shadow.allowCharacteristicNotification(notify);
        shadow.allowCharacteristicNotification(identify);
        shadow.allowCharacteristicNotification(level);

        // The shadow hands the app's requests to this callback: the band takes them, and the app's own
        // callback gets the answer one interval later (the connection at once, as the shadow gives it).
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gt, final int status, final int newState) {
                // Every state but disconnected passes at once. A disconnect takes the link down
                // now, but the app hears it one interval later, and not at all if it closed the
                // client meanwhile.
                if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                    app.onConnectionStateChange(gt, status, newState);
                    return;
                }
                linkDown();
                later(new Runnable() {
                    @Override
                    public void run() {
                        if (!shadowOf(gt).isClosed()) {
                            app.onConnectionStateChange(gt, status, newState);
                        }
                    }
                });
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gt, final int status) {
                later(new Runnable() {
                    @Override
                    public void run() {
                        app.onServicesDiscovered(gt, status);
                    }
                });
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt gt, final BluetoothGattDescriptor descriptor, final int status) {
                // The set changes before the app hears the descriptor write. It is keyed by
                // characteristic, and only the three notifying ones have a CCCD.
                boolean on = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                synchronized (WristbandStandIn.this) {
                    if (on) {
                        notifying.add(descriptor.getCharacteristic().getUuid());
                    } else {
                        notifying.remove(descriptor.getCharacteristic().getUuid());
                    }
                }
                later(new Runnable() {
                    @Override
                    public void run() {
                        app.onDescriptorWrite(gt, descriptor, status);
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt gt, final BluetoothGattCharacteristic characteristic, final int status) {
                // Copied now, because the app may set a new value on the characteristic before the
                // delayed delivery.
                final byte[] value = characteristic.getValue().clone();
                later(new Runnable() {
                    @Override
                    public void run() {
                        // The app gets writeStatus rather than the shadow's status. The band still
                        // takes the value when writeStatus reports failure.
                        app.onCharacteristicWrite(gt, characteristic, writeStatus);
                        written(characteristic.getUuid(), value);
                    }
                });
            }
        });
        gatt = g;
        // A fresh link has notifications off, no half-read command and no upload pending. frames,
        // acks, image and nextBlock carry over, so blocks go on numbering from the last link.
        notifying.clear();
        incoming = null;
        outgoing = null;
        // This makes BluetoothManager list the band as a connected GATT device; linkDown takes it
        // off again.
        shadowOf((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        shadow.notifyConnection(mac);
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY | properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** The link is gone: the phone no longer lists it as connected (the shadow's list has no remove). */
    private synchronized void linkDown() {
        gatt = null;
        notifying.clear();
        // This reads the shadow's private static "bleDevices" and each entry's device() by
        // reflection, so it depends on those internal names. The list is copied so entries can be
        // removed while it is walked.
        List<?> connected = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        for (Object entry : new ArrayList<>(connected)) {
            if (device.equals(ReflectionHelpers.callInstanceMethod(entry, "device"))) {
                connected.remove(entry);
            }
        }
    }

    private void later(Runnable r) {
        air.postDelayed(r, interval);
    }

    private synchronized void written(UUID uuid, byte[] v) {
        // Writes that fall due after the link went down are ignored.
        if (gatt == null) {
            return;
        }
        if (uuid.equals(OAD_IDENTIFY)) {
            send(OAD_IDENTIFY, firmwareVersion);
        } else if (uuid.equals(OAD_BLOCK)) {
            // Blocks are taken only in order from 0, 16 bytes each. A repeated or skipped block is
            // dropped with no answer; block 3 starts 03 00.
            if (((v[0] & 0xFF) | (v[1] & 0xFF) << 8) == nextBlock) {
                image.write(v, 2, 16);
                nextBlock++;
            }
        } else if (!uuid.equals(WRITE)) {
            return;
        } else if (v.length == 4 && (v[1] & 0x40) != 0) {
            acks.add(v);
            // 0xFE ends the upload even if packets are left.
            if (outgoing != null && (v[3] & 0xFF) == 0xFE) {
                outgoing = null;
            } else if (outgoing != null && v[3] == 0) {
                sendWindow();
            }
        } else {
            packet(v);
        }
    }

    /** One 20-byte packet of a command. */
    private void packet(byte[] v) {
        int seq = v[0] & 0xFF;
        // seq 0 always starts a new command and drops any unfinished one.
        if (seq == 0) {
            Frame f = new Frame();
            f.flags = v[1] & 0xFF;
            f.cmd = v[2] & 0xFF;
            f.cmd2 = v[3] & 0xFF;
            f.ctrl = v[4] & 0xFF;
            f.value = v[5] & 0xFF;
            System.arraycopy(v, 6, f.ext, 0, 4);
            // The size is little-endian. Size 0 completes the command in its first packet.
            f.size = (v[10] & 0xFF) | (v[11] & 0xFF) << 8 | (v[12] & 0xFF) << 16 | (v[13] & 0xFF) << 24;
            f.payload = new byte[f.size];
            incoming = f;
            take(v, 14, 6);
        } else if (incoming != null && seq == incoming.seq % 250 + 1) {
            incoming.seq = seq;
            take(v, 1, 19);
        } else {
            incoming = null; // out of order: the command is dropped
        }
    }

    private void take(byte[] v, int from, int max) {
        Frame f = incoming;
        // Bytes past the size are ignored. With size 30, packet 0 carries 6 bytes, seq 1 carries
        // 19 and seq 2 carries 5.
        int n = Math.min(max, f.size - f.received);
        System.arraycopy(v, from, f.payload, f.received, n);
        f.received += n;
        if (f.received == f.size) {
            incoming = null;
            frames.add(f);
            // records is never cleared, so every read returns all records added so far.
            if (f.isRead() && f.cmd == 2 && f.ctrl == 0xFF) {
                sendFrame(2, 0xFF, records.toByteArray());
            }
        }
    }

    /** Frames data for the app on fff1 (asking for acks) and sends the first 10 packets. */
    private void sendFrame(int cmd, int ctrl, byte[] data) {
        outgoing = new ArrayList<>();
        byte[] p = new byte[20];
        // [1] = 0x80 asks for acks, and cmd2 0x80 marks the frame as a write.
        p[1] = (byte) 0x80;
        p[2] = (byte) cmd;
        p[3] = (byte) 0x80;
        p[4] = (byte) ctrl;
        p[10] = (byte) data.length;
        p[11] = (byte) (data.length >> 8);
        p[12] = (byte) (data.length >> 16);
        p[13] = (byte) (data.length >> 24);
        System.arraycopy(data, 0, p, 14, Math.min(6, data.length));
        outgoing.add(p);
        int seq = 0;
        // With 8 records (64 bytes), packet 0 holds 6 and seq 1..4 hold 19, 19, 19 and 1. With no
        // records, only packet 0 goes, with size 0.
        for (int pos = 6; pos < data.length; pos += 19) {
            seq = seq % 250 + 1;
            p = new byte[20];
            p[0] = (byte) seq;
            System.arraycopy(data, pos, p, 1, Math.min(19, data.length - pos));
            outgoing.add(p);
        }
        sent = 0;
        sendWindow();
    }

    private void sendWindow() {
        // sent moves on at once, so an ack that comes before this window is delivered already asks
        // for the next 10. Once all are sent, an ack 0 sends nothing, and the upload stays open
        // until 0xFE.
        final List<byte[]> window = new ArrayList<>(outgoing.subList(sent, Math.min(sent + 10, outgoing.size())));
        sent += window.size();
        later(new Runnable() {
            @Override
            public void run() {
                for (byte[] p : window) {
                    // Each packet checks the link and listening when it falls due, so a disconnect
                    // mid-window drops the rest.
                    send(NOTIFY, p);
                }
            }
        });
    }

    /** One notification, if the app listens. */
    private synchronized void send(UUID uuid, byte[] value) {
        // A notification the app has not switched on is dropped, not queued.
        if (gatt == null || !notifying.contains(uuid)) {
            return;
        }
        BluetoothGattCharacteristic c = uuid.equals(NOTIFY) ? gatt.getService(SERVICE).getCharacteristic(NOTIFY)
                : gatt.getService(OAD_SERVICE).getCharacteristic(OAD_IDENTIFY);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c, value);
    }
}
