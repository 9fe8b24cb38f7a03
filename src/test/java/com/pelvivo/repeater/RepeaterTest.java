/*
 * Robolectric tests walk the Wi-Fi repeater flow. The repeater is reached from the Home panel or
 * RPTInterfaceActivity, its code is read on RCaptureActivity, and RepeaterActivity sends it a
 * network name and password over BLE before it is bound to the account on BackendStandIn. setUp
 * starts the backend and keeps its URL in server, registers two accounts and makes the repeater
 * advertise, knowing the home network. Screens are followed with Steps.next and started, and
 * results are handed back with back. run advances the main looper's clock with short real sleeps
 * so server replies can arrive. Outcomes are read from the repeater's fields, the account's JSON
 * and the latest dialog.
 */
package com.pelvivo.repeater;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleScanState;
import com.pelvivo.backend.BackendStandIn;
import com.pelvivo.devices.RepeaterStandIn;
import com.pelvivo.smartech.Activity_0;
import com.pelvivo.smartech.MonitorActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MD5Util;
import com.pelvivo.utils.MyConfig;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.zbar.RCaptureActivity;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static com.pelvivo.login.Steps.dialog;
import static com.pelvivo.login.Steps.login;
import static com.pelvivo.login.Steps.next;
import static com.pelvivo.login.Steps.qr;
import static com.pelvivo.login.Steps.started;
import static com.pelvivo.login.Steps.tap;
import static com.pelvivo.login.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Wi-Fi repeater: found by its code, given the home Wi-Fi over Bluetooth LE, bound to the account. */
@RunWith(RobolectricTestRunner.class)
public class RepeaterTest {
    static final String EMAIL = "parent@example.com", OTHER = "other@example.com", PWD = "secret1";
    /**
     * The name holds spaces and an apostrophe and the password is 20 characters; the first test
     * checks that both reach the repeater whole.
     */
    static final String HOME_WIFI = "The Millers' Wi-Fi upstairs", HOME_PWD = "pelican-marmalade-42";
    Application app = RuntimeEnvironment.getApplication();
    String server;
    RepeaterStandIn repeater;

    @Before
    public void setUp() throws Exception {
        server = BackendStandIn.start(app);
        BackendStandIn.addAccount(EMAIL, MD5Util.md5(PWD));
        BackendStandIn.addAccount(OTHER, MD5Util.md5(PWD));
        BackendStandIn.addPerson(EMAIL, "Mia");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        repeater = new RepeaterStandIn("C8:47:8C:12:AB:CD");
        // The repeater joins a network only with the password stored here, which the failure case
        // relies on.
        repeater.networks.put(HOME_WIFI, HOME_PWD);
        repeater.advertise();
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void newRepeaterFromTheHomePanelGetsTheWifiAndIsBound() throws Exception {
        // the phone is on the home Wi-Fi
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The phone reports Wi-Fi connected with this SSID, so RepeaterActivity can prefill
        // et_phone with it.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(HOME_WIFI);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        login(EMAIL, PWD);
        shadowOf(app).clearNextStartedActivities();
        ActivityController<Activity_0> homeScreen = Robolectric.buildActivity(Activity_0.class).setup();
        Activity_0 home = homeScreen.get();
        // With no repeater bound, the icon shows ech_repeater_no, and tapping it opens
        // RealyActivity.
        assertEquals(R.drawable.ech_repeater_no, icon(home));

        home.findViewById(R.id.imageView2).performClick();
        // Waits at most 10000 ms of looper time until the tap has opened a screen.
        run(() -> started(home) != null, 10000);
        // Home stays paused through the flow and is resumed at the end, after which the bound icon
        // is awaited.
        homeScreen.pause();
        RealyActivity realy = next(home, RealyActivity.class);
        tap(realy, R.string.lb_about_e_box);
        assertEquals(UnderstandingRepeaterActivity.class.getName(), started(realy));
        // Removes the UnderstandingRepeaterActivity start so that next then finds the capture
        // screen.
        shadowOf(realy).getNextStartedActivity();
        tap(realy, R.string.lb_bind_e_box);
        RCaptureActivity camera = next(realy, RCaptureActivity.class);
        CaptureFragment.setCameraImage(qr(repeater.code));
        run(() -> started(camera) != null, 10000);
        RepeaterActivity setUp = next(camera, RepeaterActivity.class);
        assertEquals(HOME_WIFI, ((TextView) setUp.findViewById(R.id.et_phone)).getText().toString());
        type(setUp, R.id.et_pwd, HOME_PWD);
        tap(setUp, R.string.lb_connect);
        // The longer 60000 ms limit covers the scan, the BLE transfer and the bind on the server.
        run(() -> started(setUp) != null, 60000);

        // the repeater took both long fields whole, and this machine's server
        assertEquals(HOME_WIFI, repeater.ssid);
        assertEquals(HOME_PWD, repeater.password);
        assertEquals(server.substring("http://".length(), server.length() - 1), repeater.server);
        // repeaterTime stays empty until the bind reaches the server, so polling it waits for the
        // bind.
        run(() -> !account("repeaterTime").isEmpty(), 10000);
        assertEquals(repeater.code, account("repeater"));
        BindRepeaterActivity done = next(setUp, BindRepeaterActivity.class);
        tap(done, R.string.ok);
        // Each finished screen's result is passed to its opener in order, and the chain ends with
        // RealyActivity finishing too.
        back(done, setUp);
        back(setUp, camera);
        back(camera, realy);
        assertTrue(realy.isFinishing());

        homeScreen.resume();
        // Once the repeater is bound, the icon changes and a tap opens MonitorActivity instead of
        // RealyActivity.
        run(() -> icon(home) == R.drawable.ech_repeater_yes, 10000);
        home.findViewById(R.id.imageView2).performClick();
        run(() -> started(home) != null, 10000);
        assertEquals(MonitorActivity.class.getName(), started(home));
    }

    @Test
    public void theAccountsRepeaterIsShownAndGivenAnotherWifi() throws Exception {
        // The account already holds this repeater, so RPTInterfaceActivity shows its code and
        // enables bt_peizhi once loaded.
        BackendStandIn.setRepeater(EMAIL, repeater.code);
        repeater.networks.put("Cafe", "espresso1");
        login(EMAIL, PWD);
        shadowOf(app).clearNextStartedActivities();
        RPTInterfaceActivity mine = Robolectric.buildActivity(RPTInterfaceActivity.class).setup().get();
        run(() -> mine.findViewById(R.id.bt_peizhi).isEnabled(), 10000);
        assertEquals(app.getString(R.string.e_box) + repeater.code, ((TextView) mine.findViewById(R.id.zjq)).getText().toString());

        // a password the network does not take, longer than the two packets carry (a passphrase has up to 63
        // bytes): the repeater cannot join
        tap(mine, R.string.lb_set_e_box);
        RepeaterActivity setUp = next(mine, RepeaterActivity.class);
        type(setUp, R.id.et_phone, "Cafe");
        // This 36-character password is not the one stored for Cafe, so the repeater never joins
        // and ssid stays null.
        type(setUp, R.id.et_pwd, "latte-macchiato-cappuccino-americano");
        tap(setUp, R.string.lb_connect);
        run(() -> started(setUp) != null, 60000);
        assertEquals(FailureActivity.class.getName(), started(setUp));
        assertNull(repeater.ssid);
        // Takes the FailureActivity start off the queue, so the retry's started screen is read
        // fresh.
        shadowOf(setUp).getNextStartedActivity();

        tap(mine, R.string.lb_set_e_box);
        RepeaterActivity again = next(mine, RepeaterActivity.class);
        type(again, R.id.et_phone, "Cafe");
        type(again, R.id.et_pwd, "espresso1");
        tap(again, R.string.lb_connect);
        run(() -> started(again) != null, 60000);
        assertEquals(BindRepeaterActivity.class.getName(), started(again));
        assertEquals("Cafe", repeater.ssid);
        assertEquals("espresso1", repeater.password);
    }

    @Test
    public void aRepeaterBoundToAnotherAccountIsRefused() throws Exception {
        // A code without colons already owned by OTHER; scanning it must show yes_e_box and open
        // no setup screen.
        String theirs = "C8478C000001";
        BackendStandIn.setRepeater(OTHER, theirs);
        login(EMAIL, PWD);
        shadowOf(app).clearNextStartedActivities();
        RPTInterfaceActivity mine = Robolectric.buildActivity(RPTInterfaceActivity.class).setup().get();
        // No_e_box confirms that this account has no repeater before the scan.
        run(() -> app.getString(R.string.No_e_box).equals(((TextView) mine.findViewById(R.id.zjq)).getText().toString()), 10000);
        tap(mine, R.string.lb_bind_e_box);
        RCaptureActivity camera = next(mine, RCaptureActivity.class);
        CaptureFragment.setCameraImage(qr(theirs));
        run(() -> app.getString(R.string.yes_e_box).equals(dialog()), 10000);
        assertNull(started(camera));

        // a free repeater, bound by the other account while it is being set up: the bind fails
        tap(mine, R.string.lb_bind_e_box);
        RCaptureActivity camera2 = next(mine, RCaptureActivity.class);
        CaptureFragment.setCameraImage(qr(repeater.code));
        run(() -> started(camera2) != null, 10000);
        RepeaterActivity setUp = next(camera2, RepeaterActivity.class);
        type(setUp, R.id.et_phone, HOME_WIFI);
        type(setUp, R.id.et_pwd, HOME_PWD);
        tap(setUp, R.string.lb_connect);
        // The repeater goes to OTHER after the connect tap but before the wait, so this account's
        // bind is refused and its repeater field stays empty.
        BackendStandIn.setRepeater(OTHER, repeater.code);
        run(() -> started(setUp) != null, 60000);
        assertEquals(FailureActivity.class.getName(), started(setUp));
        assertEquals("", account("repeater"));
    }

    @Test
    public void leavingWhileItConnectsStopsTheScanAndTheConnection() throws Exception {
        // MyConfig.mac holds the code RepeaterActivity connects to, which lets the screen be built
        // alone.
        MyConfig.mac = repeater.code;
        ActivityController<RepeaterActivity> screen = Robolectric.buildActivity(RepeaterActivity.class).setup();
        type(screen.get(), R.id.et_phone, HOME_WIFI);
        tap(screen.get(), R.string.lb_connect);
        // backAction followed by destroy during the connect must stop the scan at once; after 15 s
        // of looper time no packet has reached the repeater.
        screen.get().backAction(null);
        screen.pause().stop().destroy();
        assertEquals(BleScanState.STATE_IDLE, BleManager.getInstance().getScanSate());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(repeater.packets.isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    /** Lets time pass (up to ms of the app's clock, with short real waits for the server) until done holds. */
    static void run(BooleanSupplier done, long ms) throws InterruptedException {
        // Each round sleeps 5 ms of real time and advances the looper 100 ms, so ms counts looper
        // time: 10000 allows up to 100 rounds.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The final check runs once more and puts the latest dialog's text into the failure
        // message.
        assertTrue("timed out; last dialog: " + dialog(), done.getAsBoolean());
    }

    /** A field of the account's state on the server. */
    static String account(String field) {
        try {
            return BackendStandIn.account(EMAIL).getString(field);
        } catch (JSONException e) {
            // A missing field fails the test as an assertion rather than as a checked JSON error.
            throw new AssertionError(e);
        }
    }

    /** A closed screen's result handed to the screen that opened it, as Android does. */
    static void back(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        // The child must already be finishing; its own intent, result code and result data are
        // delivered to the parent.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The drawable resource the home panel's repeater icon shows. */
    static int icon(Activity_0 home) {
        return shadowOf(((ImageView) home.findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId();
    }
}
