/*
 * Runs the SDK's jobs on Robolectric the way an app calls them. setUp grants the Bluetooth
 * permissions, turns on the LE feature and the adapter, and hands the SDK service's binder to
 * bindService, so initSDK can reach a running ZalvaZoBluetoothLeService. The helpers give each
 * test its usual order: init waits until the service and its handler exist, watch installs the
 * SDK's watch proxy reporting to the shared Listener, connected waits for a usable link, and
 * disconnect waits for BLE_DISCONNECT. waitFor advances the main looper in small steps and sleeps
 * so the SDK's threads run, while pass jumps the clock whole seconds to reach timeouts. The band
 * object answers the SDK's GATT traffic and records the frames, acks and images it gets, which the
 * asserts read back.
 */
package cn.zalvazo.vigor.api;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pelvivo.devices.WristbandStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.zalvazo.vigor.api.SmartWatch.RepeatMode;
import cn.zalvazo.vigor.api.SmartWatch.Vibrate;
import cn.zalvazo.vigor.api.SmartWatch.VibrateMode;
import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchBleEntity;
import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchOadDataPackEntity;
import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchOadUnPacketEntity;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleOsdVersionInterface;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleScanInterface;
import cn.zalvazo.vigor.api.callback.ZalvaZoHealthDatasInterface;
import cn.zalvazo.vigor.api.core.ZalvaZoBaseProxy;
import cn.zalvazo.vigor.api.core.ZalvaZoBleDefaultScanEntity;
import cn.zalvazo.vigor.api.core.ZalvaZoBluetoothLeService;
import cn.zalvazo.vigor.api.core.ZalvaZoVigorApi;

import static cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState.BleDeviceConnectStatus.*;
import static cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState.BleDeviceReadStatus.*;
import static cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState.BleDeviceWriteStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's jobs, run through ZalvaZoVigorApi as a caller does, against the wristband stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZalvaZoVigorApiTest {
    /**
     * The address of the band made in setUp, used for every connect and frame lookup. One test
     * passes its lowercase form and expects no connected device.
     */
    static final String MAC = "C0:11:22:33:44:55";

    Activity activity;
    /**
     * Built anew in setUp for each test. Tests change its range, signal strength, answer interval
     * and write status to steer the SDK.
     */
    WristbandStandIn band;
    /**
     * Set on the watch proxy, so outcomes of calls made with a null listener land here.
     */
    Listener listener = new Listener();
    /**
     * Records kept in arrival order. The SDK's callbacks fill it while the test thread polls it,
     * hence a copy-on-write list.
     */
    final List<String> health = new CopyOnWriteArrayList<>();
    /**
     * Turns each sport, sleep and heart-rate record into "kind type seconds value", with no type
     * for heart rate, so the health-data test compares plain strings. The other callbacks ignore
     * their data.
     */
    final ZalvaZoHealthDatasInterface healthListener = new ZalvaZoHealthDatasInterface() {
        public void onSysControlReceived(int commandType, int sysControlType, int value, byte[] extParams) { }
        public void onSportDataReceived(int total, int steps, int type, int utcSeconds, int extra) { health.add("sport " + type + " " + utcSeconds + " " + steps); }
        public void onSleepDataReceived(int total, int amount, int type, int utcSeconds) { health.add("sleep " + type + " " + utcSeconds + " " + amount); }
        public void onHeartRateDataReceived(int total, int heartRate, int utcSeconds) { health.add("heart " + utcSeconds + " " + heartRate); }
        public void onDatasReceived(byte[] datas) { }
        public void onBatteryLevelReceived(int level) { }
        public void onDeviceStatusReceived(int status) { }
    };

    /** Records what an operation-state listener is told. */
    static class Listener implements ZalvaZoBleOperationState {
        /**
         * Volatile because the SDK's threads set these while waitFor's conditions read them from
         * the test thread. Null means no outcome yet, so tests reset a field to null before the
         * call they wait on.
         */
        volatile BleDeviceConnectStatus connect;
        volatile BleDeviceWriteStatus write;
        volatile BleDeviceReadStatus read;
        volatile int readValue;
        final List<Integer> progress = new CopyOnWriteArrayList<>();

        public boolean bleDeviceConnectStatus(String addr, BleDeviceConnectStatus status) { connect = status; return false; }
        public boolean bleDeviceWriteStatus(String addr, BleDeviceWriteStatus status, int value) {
            // BLE_WRITEING carries a progress value, kept in order. Any other status is the
            // write's outcome, such as BLE_WRITE_SUCC, which the tests wait for.
            if (status == BLE_WRITEING) progress.add(value); else write = status;
            return true;
        }
        public boolean bleDeviceReadStatus(String addr, BleDeviceReadStatus status, int value) {
            // Reading and notification-enable are steps, not results, so only a final status and
            // its value are kept. In the health-data test the value is 33 × 8 = 264.
            if (status != BLE_READING && status != BLE_READ_NOTIFICATION_ENABLE) { read = status; readValue = value; }
            return true;
        }
        public boolean bleDeviceRemoteRssiValueRead(String addr, int rssi) { return false; }
    }

    @Before
    public void setUp() {
        // These steps set up what initSDK needs to bind its service. One test shows that with the
        // adapter off, initSDK asks the user to enable Bluetooth instead of binding.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Android runs the SDK's service when it is bound; under Robolectric the bind is handed its binder.
        ZalvaZoBluetoothLeService service = Robolectric.setupService(ZalvaZoBluetoothLeService.class);
        // The ComponentName names the SDK's service class, so a bindService call for that class is
        // handed this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZalvaZoBluetoothLeService.class), service.onBind(null));
        // A fully created activity, passed to initSDK and used to start the enable-Bluetooth
        // request.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // "LY-B02" is one of the names the default scan keeps, so the scan-based tests find this
        // band.
        band = new WristbandStandIn(MAC, "LY-B02");
    }

    @After
    public void tearDown() {
        // Without this, the singleton from peekInstance, its service binding and its
        // Bluetooth-state receiver would carry over into the next test.
        ZalvaZoVigorApi.stopSDK();
    }

    /** Lets time pass on the main looper (in steps, so the SDK's threads keep up) until done. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        waitFor(done, Duration.ofMillis(10));
    }

    /** As above, in steps of the given time; with zero the clock stands still. */
    static void waitFor(Callable<Boolean> done, Duration step) throws Exception {
        // The loop runs at most 3000 steps. With the 10 ms default that is 30 s of looper time,
        // plus at least 2 ms of real sleep per step for the SDK's threads. The final assert fails
        // the test if the condition never became true.
        for (int i = 0; i < 3000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(2);
        }
        assertTrue(done.call());
    }

    /**
     * Moves the main looper's clock ahead by whole seconds at once and runs every delayed task
     * that falls due. Tests use it to reach the 5 s scan end and the connect and transfer
     * timeouts.
     */
    static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** initSDK binds the service asynchronously; it is ready once its message thread took its events. */
    ZalvaZoVigorApi init() throws Exception {
        ZalvaZoVigorApi.initSDK(activity);
        final ZalvaZoVigorApi api = ZalvaZoVigorApi.peekInstance();
        waitFor(() -> api.getZalvaZoBluetoothLeService() != null
                && ReflectionHelpers.getField(api.getZalvaZoBluetoothLeService(), "mActivityHandler") != null);
        return api;
    }

    /** After BLE_CONNECT_SUC the SDK syncs the band's clock and turns its notifications on by itself. */
    void connected() throws Exception {
        // The wait needs all three: the success callback, notifications on the band's NOTIFY
        // characteristic, and a frame the band logged under (1, 0x80). Only then does the test
        // send its own commands.
        waitFor(() -> listener.connect == BLE_CONNECT_SUC && band.isNotifying(WristbandStandIn.NOTIFY) && band.frame(1, 0x80) != null);
    }

    /** The SDK's own watch proxy, reporting its outcomes to listener. */
    ZalvaZoSWatchBleEntity watch(ZalvaZoVigorApi api) {
        // The watch entity is a singleton, so every test gets the same object and points its
        // operation-state listener back at this test's Listener.
        ZalvaZoSWatchBleEntity watch = ZalvaZoSWatchBleEntity.getInstance();
        api.setZalvaZoBleProxy(watch);
        watch.setZalvaZoBleOperationState(listener);
        return watch;
    }

    void disconnect(ZalvaZoVigorApi api) throws Exception {
        api.disconnectBleDevice(MAC);
        // disconnectBleDevice returns before the link drops, so the wait ends on BLE_DISCONNECT.
        waitFor(() -> listener.connect == BLE_DISCONNECT);
    }

    @Test
    public void initPromptsForBluetoothBindsTheServiceAndStopReleasesIt() throws Exception {
        // With the adapter off, initSDK asks the user to enable Bluetooth through the activity and
        // does not bind the service yet.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ZalvaZoVigorApi.initSDK(activity);
        ZalvaZoVigorApi api = ZalvaZoVigorApi.peekInstance();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(api.isBluetoothLeServiceRunning());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The SDK listens for ACTION_STATE_CHANGED; the last assert checks that the receiver is
        // gone after stopSDK. This STATE_ON broadcast is what makes the SDK bind the service.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        waitFor(() -> api.getZalvaZoBluetoothLeService() != null);
        assertTrue(api.isBluetoothLeServiceRunning());

        ZalvaZoVigorApi.stopSDK();
        assertNull(ZalvaZoVigorApi.peekInstance());
        // Exactly one connection is unbound: the one made after Bluetooth came on.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }

    @Test
    public void defaultScanKeepsItsNamesAndReportsTheStrongest() throws Exception {
        ZalvaZoVigorApi api = init();
        // Each scan report is stored as "name mac rssi", or as "none" on timeout.
        final List<String> found = new ArrayList<>();
        api.setZalvaZoBleScanProxy(new ZalvaZoBleDefaultScanEntity(activity, new ZalvaZoBleScanInterface() {
            public void bleDeviceScaned(String name, String mac, int rssi, byte[] scanRecord) { found.add(name + " " + mac + " " + rssi); }
            public void bleDeviceScanTimeOut() { found.add("none"); }
        }));
        WristbandStandIn near = new WristbandStandIn("C0:11:22:33:44:66", "LY-B03");
        WristbandStandIn other = new WristbandStandIn("C0:11:22:33:44:77", "Other band");
        // "Other band" at -30 is the strongest, yet the expected report is "LY-B03" at -50. So the
        // scan keeps only known names first, then picks the strongest of those: -50 over -70.
        band.rssi = -70;
        near.rssi = -50;
        other.rssi = -30;

        assertTrue(api.StartScanLe());
        // A second start while the first scan runs returns false.
        assertFalse(api.StartScanLe());
        band.advertise();
        near.advertise();
        other.advertise();
        // After 5 s the scan ends and reports once, so found holds exactly one entry.
        pass(5);
        assertEquals(Collections.singletonList("LY-B03 C0:11:22:33:44:66 -50"), found);

        // No band advertises this time, so after 5 s the timeout callback adds "none" as the
        // second entry.
        assertTrue(api.StartScanLe());
        pass(5);
        assertEquals("none", found.get(1));
    }

    @Test
    public void connectTimesOutRescansAndReconnects() throws Exception {
        ZalvaZoVigorApi api = init();
        ZalvaZoSWatchBleEntity watch = watch(api);
        // Out of range, the band does not answer the connect.
        band.inRange = false;

        assertTrue(api.connectBleDevice(MAC));
        pass(1);
        assertEquals(BLE_CONNECT_CONNECTING, listener.connect);
        pass(10); // no answer: the SDK scans for the band again
        assertTrue(api.getZalvaZoBleScanProxy().isScanRuning());
        band.inRange = true;
        // Advertising again lets the rescan find the band, and the SDK connects without another
        // connectBleDevice call.
        band.advertise();
        connected();
        assertTrue(band.isConnected());
        disconnect(api);

        band.inRange = false;
        assertTrue(api.connectBleDevice(MAC));
        // Ten seconds without an answer start the rescan, and five more end it with no band found;
        // only then does the connect report BLE_CONNECT_TIMEOUT.
        pass(10);
        pass(5);
        waitFor(() -> listener.connect == BLE_CONNECT_TIMEOUT);
        assertFalse(band.isConnected());
    }

    @Test
    public void watchCommandsArePackedAndAcknowledged() throws Exception {
        ZalvaZoVigorApi api = init();
        ZalvaZoSWatchBleEntity watch = watch(api);
        assertTrue(api.connectBleDevice(MAC));
        connected();

        // A listener passed to a single call gets that call's outcome instead of the shared
        // Listener.
        Listener call = new Listener();
        assertTrue(watch.notificationCall(MAC, "13800138000", call));
        waitFor(() -> call.write != null);
        assertEquals(BLE_WRITE_SUCC, call.write);
        // frame(3, 0x10) returns what the band received under those command bytes. Here that is
        // the call notification, with 0x80 as its second command byte and the number as GB2312
        // text.
        WristbandStandIn.Frame frame = band.frame(3, 0x10);
        assertEquals(0x80, frame.cmd2);
        assertEquals("13800138000", new String(frame.payload, "GB2312"));
        // The progress values end at 100 and never pass it.
        assertEquals(100, (int) call.progress.get(call.progress.size() - 1));
        assertTrue(Collections.max(call.progress) <= 100);

        // a payload larger than the packer's 1906-byte file buffer
        byte[] data = new byte[4000];
        // Seed 1 makes the bytes the same on every run. 4000 bytes fill the 1906-byte buffer twice
        // (3812 bytes) and leave 188 for a third load, so the packer must refill it.
        new Random(1).nextBytes(data);
        File file = File.createTempFile("watch", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        Listener fileCall = new Listener();
        assertTrue(watch.writeFileToDevice(MAC, 0xFF, 0x01, 0, null, file.getPath(), fileCall));
        waitFor(() -> fileCall.write != null);
        assertEquals(BLE_WRITE_SUCC, fileCall.write);
        // The band reassembles the file under the command bytes given to writeFileToDevice, (0xFF,
        // 0x01), and it must match byte for byte.
        assertArrayEquals(data, band.frame(0xFF, 0x01).payload);
        disconnect(api);
    }

    /** The SDK reads Robolectric's clock here, which stands still while the band answers at once. */
    @Test
    @Config(instrumentedPackages = "cn.zalvazo.vigor.api.core")
    public void transfersEndingInTheMillisecondTheyBeganComplete() throws Exception {
        // A stored heart-rate record gives the health read some data to send.
        band.addHeartRate(1700000000L, 72);
        ZalvaZoVigorApi api = init();
        ZalvaZoSWatchBleEntity watch = watch(api);
        assertTrue(api.connectBleDevice(MAC));
        connected();
        // the clock stops only once the SDK has the answers to its own connect-time writes (clock sync, notifications)
        waitFor(() -> listener.write == BLE_WRITE_SUCC
                && api.isNotificationEnabled(MAC, api.getGattCharacteristic(MAC, WristbandStandIn.SERVICE, WristbandStandIn.NOTIFY)));
        // From here the band answers at once, and the waits below pass Duration.ZERO so the clock
        // stays still. Each transfer then starts and ends in the same millisecond and must still
        // report success.
        band.interval = 0;

        // Cleared because the connect-time writes already set BLE_WRITE_SUCC.
        listener.write = null;
        watch.findBleDevice(MAC, true, null);
        waitFor(() -> listener.write != null, Duration.ZERO);
        assertEquals(BLE_WRITE_SUCC, listener.write);
        watch.readAllHealthDatas(MAC, null);
        waitFor(() -> listener.read != null, Duration.ZERO);
        assertEquals(BLE_READ_SUCC, listener.read);
        listener.write = null; // and the next call still works
        watch.findBleDevice(MAC, false, null);
        waitFor(() -> listener.write != null, Duration.ZERO);
        assertEquals(BLE_WRITE_SUCC, listener.write);
    }

    /** Each of these once kept the command queue's lock for good, or took another command's. */
    @Test
    public void commandsThatSendNothingOrCannotBeMadeLetTheNextOnesRun() throws Exception {
        ZalvaZoVigorApi api = init();
        ZalvaZoSWatchBleEntity watch = watch(api);
        assertTrue(api.connectBleDevice(MAC));
        connected();
        // After each entry nothing goes out to the band. The loop checks that a fresh
        // findBleDevice still gets BLE_WRITE_SUCC after every one, so none of them leaves the
        // command queue held.
        Runnable[] nothingSent = {
            // services found again: connect success with notifications already on
            () -> api.getZalvaZoBluetoothLeService().getBluetoothGatt(MAC).discoverServices(),
            () -> watch.setVibrate(MAC, new VibrateMode(1), 500),
            () -> watch.setVibrate(MAC, new Vibrate()),
            () -> watch.setAlarm(MAC, 0, 60, new RepeatMode(), null),
            () -> watch.readAllHealthDatas(MAC, null), // its notifications were on already
            () -> watch.enableBatteryLevelAutoDetection(MAC), // on, then already on
            () -> watch.enableBatteryLevelAutoDetection(MAC),
            () -> watch.disEnableBatteryLevelAutoDetection(MAC), // off, then already off
            () -> watch.disEnableBatteryLevelAutoDetection(MAC),
        };
        for (Runnable op : nothingSent) {
            op.run();
            // A new listener each round, so an outcome from an earlier round cannot satisfy this
            // round's wait.
            Listener next = new Listener();
            assertTrue(watch.findBleDevice(MAC, true, next));
            waitFor(() -> next.write == BLE_WRITE_SUCC);
        }

        Listener sms = new Listener(), remind = new Listener();
        assertTrue(watch.notificationSMS(MAC, "Tom", "See you at the station at eight", sms));
        waitFor(() -> !sms.progress.isEmpty()); // its second packet is out, the last not yet
        // Queued while the SMS is still sending. Both must end in success, and the remind flag
        // arrives as value 1 in frame (1, 33).
        assertTrue(watch.enableCallRemind(MAC, true, remind));
        waitFor(() -> sms.write != null && remind.write != null);
        assertEquals(BLE_WRITE_SUCC, sms.write);
        assertEquals(BLE_WRITE_SUCC, remind.write);
        assertEquals(1, band.frame(1, 33).value);

        Listener anonymous = new Listener(), music = new Listener(), empty = new Listener(), card = new Listener();
        assertTrue(watch.notificationSMS(MAC, null, "hi", anonymous)); // no sender
        assertTrue(watch.sendMusicInfo(MAC, null, "Song", music)); // an unknown artist
        assertTrue(watch.notificationCall(MAC, "", empty)); // an empty number
        assertTrue(watch.writeParkCard(MAC, "12345678901", card)); // more than four bytes hold
        // All four are queued together, and each reports to its own listener.
        waitFor(() -> anonymous.write != null && music.write != null && empty.write != null && card.write != null);
        assertEquals(BLE_WRITE_SUCC, anonymous.write);
        assertEquals(BLE_WRITE_SUCC, music.write);
        // With a null artist, only the song title is sent.
        assertEquals("Song", new String(band.frame(64, 1).payload, "GB2312"));
        assertEquals(BLE_WRITE_SUCC, empty.write);
        // The card number that does not fit fails with BLE_WRITE_INTERNAL_ERR on its own listener,
        // while the three queued before it still succeed.
        assertEquals(BLE_WRITE_INTERNAL_ERR, card.write);
    }

    /** A command or read that fails reports its error, and no timeout follows to end the next one. */
    @Test
    public void aFailedCommandOrReadEndsWithItsErrorAlone() throws Exception {
        ZalvaZoVigorApi api = init();
        ZalvaZoSWatchBleEntity watch = watch(api);
        assertTrue(api.connectBleDevice(MAC));
        connected();
        // The shadow of this link's BluetoothGatt lets the test make the stack refuse writes.
        ShadowBluetoothGatt gatt = shadowOf(api.getZalvaZoBluetoothLeService().getBluetoothGatt(MAC));
        Listener refused = new Listener(), request = new Listener(), failed = new Listener(), level = new Listener();
        gatt.setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE); // the stack refuses writes
        assertTrue(watch.findBleDevice(MAC, true, refused));
        assertTrue(watch.readAllHealthDatas(MAC, request));
        waitFor(() -> refused.write != null && request.read != null);
        pass(11); // past the write and read timeouts
        assertEquals(BLE_WRITE_INTERNAL_ERR, refused.write);
        // After the timeouts have passed, each listener still holds only its own error; neither
        // got a status of the other kind.
        assertNull(refused.read);
        assertEquals(BLE_READ_INTERNAL_ERR, request.read);
        assertNull(request.write);

        gatt.setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        band.writeStatus = BluetoothGatt.GATT_FAILURE; // the band acknowledges with an error
        assertTrue(watch.findBleDevice(MAC, true, failed));
        waitFor(() -> failed.write != null);
        band.writeStatus = BluetoothGatt.GATT_SUCCESS;
        assertTrue(watch.getBatteryLevel(MAC, level)); // a level it only notifies: the read doesn't start
        waitFor(() -> level.read != null);
        // Past the timeouts again, so a stray timeout would have shown up before these asserts.
        pass(11);
        assertEquals(BLE_WRITE_INTERNAL_ERR, failed.write);
        assertEquals(BLE_READ_INTERNAL_ERR, level.read);
        assertNull(level.write);
    }

    /**
     * Calls made before the service connection arrives find no device and return false rather than
     * failing.
     */
    @Test
    public void callsBeforeTheServiceIsConnectedOrWithAnAddressNotValidFindNoDevice() throws Exception {
        ZalvaZoVigorApi.initSDK(activity);
        ZalvaZoVigorApi api = ZalvaZoVigorApi.peekInstance();
        assertNull(api.getZalvaZoBluetoothLeService()); // bound, not yet connected
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(WristbandStandIn.WRITE, 0, 0);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, api.getConnectionStatusByAddress(MAC));
        assertFalse(api.writeCharacteristic(MAC, c));
        assertFalse(api.readCharacteristic(MAC, c));
        init();
        // After init, the lowercase form of MAC still finds no connected device.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, api.getConnectionStatusByAddress(MAC.toLowerCase()));
    }

    /** The service alone, as a caller with two bands uses it. */
    @Test
    public void twoBandsKeepTheirOwnLinks() throws Exception {
        ZalvaZoVigorApi api = init();
        ZalvaZoBluetoothLeService service = api.getZalvaZoBluetoothLeService();
        WristbandStandIn other = new WristbandStandIn("C0:11:22:33:44:66", "LY-B03");
        assertTrue(service.connect(MAC));
        assertTrue(service.connect(other.mac));
        // connect returns before the link exists; each address then gets its own BluetoothGatt.
        waitFor(() -> service.getBluetoothGatt(MAC) != null && service.getBluetoothGatt(other.mac) != null);
        BluetoothGatt first = service.getBluetoothGatt(MAC), second = service.getBluetoothGatt(other.mac);
        assertEquals(MAC, first.getDevice().getAddress());

        // Service discovery fills in the GATT services, so the write characteristic can be looked
        // up.
        first.discoverServices();
        BluetoothGattCharacteristic write = first.getService(WristbandStandIn.SERVICE).getCharacteristic(WristbandStandIn.WRITE);
        shadowOf(first).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        // With the stack refusing writes, writeCharacteristic returns false.
        assertFalse(service.writeCharacteristic(MAC, write, (byte) 1));
        service.readCharacteristic(MAC, write); // not readable: the read doesn't start
        // neither leaves the service busy
        assertTrue(service.setCharacteristicNotification(MAC, first.getService(WristbandStandIn.SERVICE).getCharacteristic(WristbandStandIn.NOTIFY), true));

        shadowOf(first).notifyDisconnection(MAC); // the first band drops the link
        // On the drop, the service closes that link's gatt and forgets it.
        waitFor(() -> service.getBluetoothGatt(MAC) == null);
        assertTrue(shadowOf(first).isClosed());
        // Closing by the first address again must leave the second band's link open.
        service.BluetoothGattClose(MAC);
        assertFalse(shadowOf(second).isClosed());
    }

    /** The README example: init, scan, connect, one command, one health read. */
    @Test
    public void readmeExampleReadsHealthData() throws Exception {
        // The band holds one sport record, one sleep record and 1 + 30 heart-rate records, 33 in
        // all. The 30 have seconds t+180 to t+209 and rates 60 to 89.
        long t = 1700000000L;
        band.addSport(1, t, 3, 4321);
        band.addSleep(2, t + 60, 480);
        band.addHeartRate(t + 120, 72);
        for (int i = 0; i < 30; i++) {
            band.addHeartRate(t + 180 + i, 60 + i);
        }

        ZalvaZoVigorApi.initSDK(activity);                        // binds the SDK's BLE service
        final ZalvaZoVigorApi api = ZalvaZoVigorApi.peekInstance();
        final ZalvaZoSWatchBleEntity watch = ZalvaZoSWatchBleEntity.getInstance();
        api.setZalvaZoBleProxy(watch);
        watch.setZalvaZoBleOperationState(listener);              // connect / write / read outcomes
        watch.setZalvaZoHealthDatasInterface(healthListener);     // sport, sleep, heart-rate records
        api.setZalvaZoBleScanProxy(new ZalvaZoBleDefaultScanEntity(activity, new ZalvaZoBleScanInterface() {
            public void bleDeviceScaned(String name, String mac, int rssi, byte[] scanRecord) {
                api.connectBleDevice(mac);                        // the strongest LY-B02 / LY-B03 / yuri after 5 s
            }
            public void bleDeviceScanTimeOut() { }                // none found
        }));
        waitFor(() -> api.getZalvaZoBluetoothLeService() != null
                && ReflectionHelpers.getField(api.getZalvaZoBluetoothLeService(), "mActivityHandler") != null);
        assertTrue(api.StartScanLe());
        band.advertise();
        // The 5 s scan ends and reports the band, and the scan callback connects to it.
        pass(5);
        connected();

        watch.findBleDevice(MAC, true, null);                     // → bleDeviceWriteStatus(mac, BLE_WRITE_SUCC, …)
        waitFor(() -> listener.write == BLE_WRITE_SUCC && band.frame(3, 0x40) != null);
        // findBleDevice with true arrives as value 1 under (3, 0x40).
        assertEquals(1, band.frame(3, 0x40).value);
        watch.readAllHealthDatas(MAC, null);                      // → health callbacks, then BLE_READ_SUCC(size)
        // The wait needs both the read outcome and the band's two acks.
        waitFor(() -> listener.read != null && band.acks.size() >= 2);

        assertEquals(BLE_READ_SUCC, listener.read);
        // 33 records give a read value of 33 × 8 = 264.
        assertEquals(33 * 8, listener.readValue);
        assertEquals(33, health.size());
        assertEquals("sport 1 " + t + " 4321", health.get(0));
        assertEquals("sleep 2 " + (t + 60) + " 480", health.get(1));
        assertEquals("heart " + (t + 120) + " 72", health.get(2));
        // Indexes 0 to 2 are sport, sleep and the first heart-rate record. Index 32 is the last of
        // the 30: i = 29 gives t + 209 and 60 + 29 = 89.
        assertEquals("heart " + (t + 209) + " 89", health.get(32));
        assertEquals(2, band.acks.size()); // after the 10th packet and the last (15th)
        // The two acks differ in their fourth byte: 0 after the 10th packet, 0xFE after the last.
        assertEquals(0, band.acks.get(0)[3]);
        assertEquals((byte) 0xFE, band.acks.get(1)[3]);
        disconnect(api);
    }

    /** A caller's firmware-update proxy: the SDK's ZalvaZoBaseProxy driving its OAD packer and unpacker. */
    static class FirmwareProxy extends ZalvaZoBaseProxy implements ZalvaZoBleOsdVersionInterface {
        /**
         * When the SDK reports notifications enabled, the proxy installs a version-read packer and
         * writes the request to the identify characteristic. The answer is decoded by the unpacker
         * set in readVersion.
         */
        final Listener state = new Listener() {
            @Override
            public boolean bleDeviceReadStatus(String addr, BleDeviceReadStatus status, int value) {
                if (status == BLE_READ_NOTIFICATION_ENABLE) { // notifications on: ask for the version
                    setZalvaZoBleDataPacketAdapter(new ZalvaZoSWatchOadDataPackEntity(ZalvaZoSWatchOadDataPackEntity.OAD_COMMAND_READ_VERSION, null, 0));
                    writeDevice(addr, oad(addr, WristbandStandIn.OAD_IDENTIFY), false, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                // The base Listener still records the status, so tests can wait on state.read.
                return super.bleDeviceReadStatus(addr, status, value);
            }
        };
        /**
         * Set from the SDK's thread and read by the test after the read reports success.
         */
        volatile byte[] version;

        FirmwareProxy() {
            // Outcomes of this proxy's operations go to state.
            setZalvaZoBleOperationStateCb(state);
        }

        BluetoothGattCharacteristic oad(String mac, UUID uuid) {
            return getZalvaZoVigorApiInstance().getGattCharacteristic(mac, WristbandStandIn.OAD_SERVICE, uuid);
        }

        void readVersion(String mac) {
            // The unpacker is given this proxy as its version listener, so the decoded version
            // reaches onOsdVersionRead.
            setZalvaZoBleDataUnPacketAdapter(new ZalvaZoSWatchOadUnPacketEntity(this));
            readByNotify(mac, oad(mac, WristbandStandIn.OAD_IDENTIFY));
        }

        boolean upload(String mac, String file) {
            setZalvaZoBleDataPacketAdapter(new ZalvaZoSWatchOadDataPackEntity(ZalvaZoSWatchOadDataPackEntity.OAD_COMMAND_WRITE_FILE, file));
            // Sends the file through the packer to the OAD block characteristic without response.
            // The result tells whether the transfer started.
            return writeDevice(mac, oad(mac, WristbandStandIn.OAD_BLOCK), true, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }

        public void onOsdVersionRead(byte[] datas) {
            version = datas;
        }

        public void notificationValuesRead(String address, UUID uuid, int status, byte[] datas) { }
    }

    /**
     * Reads the firmware version, uploads a 4000-byte image and checks that it arrives whole with
     * non-decreasing progress ending at 100. It then checks that deleting the file mid-transfer
     * ends with an error.
     */
    @Test
    public void firmwareUploadSendsTheImageWithItsProgress() throws Exception {
        ZalvaZoVigorApi api = init();
        FirmwareProxy firmware = new FirmwareProxy();
        api.setZalvaZoBleProxy(firmware);
        assertTrue(api.connectBleDevice(MAC));
        // The proxy is set as the api's proxy, so its state listener gets the connect outcome.
        waitFor(() -> firmware.state.connect == BLE_CONNECT_SUC);

        firmware.readVersion(MAC);
        waitFor(() -> firmware.state.read != null);
        assertEquals(BLE_READ_SUCC, firmware.state.read);
        assertEquals("V1.0.3", new String(firmware.version));

        byte[] image = new byte[4000];
        new Random(2).nextBytes(image);
        File file = File.createTempFile("firmware", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        firmware.state.write = null;
        assertTrue(firmware.upload(MAC, file.getPath()));
        assertFalse(firmware.upload(MAC, file.getPath())); // one transfer at a time
        waitFor(() -> firmware.state.write != null);
        assertEquals(BLE_WRITE_SUCC, firmware.state.write);
        assertArrayEquals(image, band.image.toByteArray()); // 250 blocks of 16 bytes
        List<Integer> progress = firmware.state.progress;
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Progress never goes down from one report to the next.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i - 1) <= progress.get(i));
        }

        firmware.state.write = null;
        progress.clear();
        assertTrue(firmware.upload(MAC, file.getPath()));
        waitFor(() -> !progress.isEmpty());
        assertTrue(file.delete()); // the image goes missing during the transfer: none of it is made up
        waitFor(() -> firmware.state.write != null);
        // The missing image ends the transfer with BLE_WRITE_INTERNAL_ERR.
        assertEquals(BLE_WRITE_INTERNAL_ERR, firmware.state.write);
        api.disconnectBleDevice(MAC);
        waitFor(() -> firmware.state.connect == BLE_DISCONNECT);
    }
}
