/*
 * Robolectric tests drive the screen that binds a patch to a person, with BackendStandIn serving
 * accounts and PatchStandIn advertising over BLE. setUp starts the backend, registers one account
 * with one person and turns on Bluetooth LE. Each test logs in through Steps.login and opens
 * QRScanActivity, either from MainActivity's scan button or through scanScreen. It then feeds the
 * screen a code typed into et_code or a QR picture handed to CaptureFragment. The bound helper
 * lets the server check and the BLE scan run out on the main looper's clock, then checks the
 * account's newest patch entry, slot 0 of swDevicesList and the patch's link; refusals are read
 * from the latest dialog or toast.
 */
package com.pelvivo.qscan;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleScanState;
import com.pelvivo.backend.BackendStandIn;
import com.pelvivo.devices.PatchStandIn;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.login.LoginActivity;
import com.pelvivo.service.MyService;
import com.pelvivo.smartech.Activity_0;
import com.pelvivo.smartech.HBApplication;
import com.pelvivo.smartech.MainActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MD5Util;
import com.pelvivo.utils.MySharedPreferences;
import com.uuzuche.lib_zxing.activity.CaptureFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.pelvivo.login.Steps.await;
import static com.pelvivo.login.Steps.dialog;
import static com.pelvivo.login.Steps.login;
import static com.pelvivo.login.Steps.qr;
import static com.pelvivo.login.Steps.started;
import static com.pelvivo.login.Steps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Binding a patch to a person (QRScanActivity): the code typed or seen by the camera, the patch found over BLE and connected. */
@RunWith(RobolectricTestRunner.class)
public class BindPatchTest {
    /**
     * Login sends PWD while the account is stored with its MD5 digest, so these two values must
     * change together.
     */
    static final String EMAIL = "parent@example.com", PWD = "secret1";
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Person id returned by addPerson; the scan button's intent and every bind check are compared
     * against it.
     */
    int ann;

    @Before
    public void setUp() throws Exception {
        // The backend starts here and is stopped in tearDown, so each test gets its own account,
        // person and patches.
        BackendStandIn.start(app);
        BackendStandIn.addAccount(EMAIL, MD5Util.md5(PWD));
        ann = BackendStandIn.addPerson(EMAIL, "Ann");
        // a phone with Bluetooth LE, switched on
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void typedCodeFromTheScanButtonIsBoundAndTheHomePanelConnects() throws Exception {
        // Advertising before login lets the scan started by the bind find this MAC within the scan
        // timeout.
        PatchStandIn patch = new PatchStandIn("AA:BB:CC:DD:EE:FF");
        patch.advertise();
        login(EMAIL, PWD);
        // Clears what login started, so the activity and service read below are the ones
        // MainActivity starts.
        shadowOf(app).clearNextStartedActivities();
        // Location and storage permissions are granted before MainActivity is built, so its setup
        // finds them already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records startService, so the service is created here with the very
        // intent MainActivity started.
        Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The Home panel is built now so that, after the bind, its device name and connection icon
        // can be checked.
        Activity_0 home = Robolectric.buildActivity(Activity_0.class).setup().get();

        main.findViewById(R.id.btn_scan).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(QRScanActivity.class.getName(), scan.getComponent().getClassName());
        // The person's id travels under USERID_TAG; 0 is the fallback when the extra is absent.
        assertEquals(ann, scan.getIntExtra(MyService.USERID_TAG, 0));
        QRScanActivity q = Robolectric.buildActivity(QRScanActivity.class, scan).setup().get();
        ((EditText) q.findViewById(R.id.et_code)).setText(patch.code);
        // A typed code goes through the same server check and BLE scan as a scanned one, and bound
        // waits for both.
        tap(q, R.string.lb_connect);
        bound(q, ann, patch);

        // The bind is checked in three places: the person's row in the local database, slot 0's
        // preferences and the Home panel's views.
        assertEquals(patch.mac, DataBaseUtil.getInstance(app).loadPatchsByUserid(ann).getPatchMac());
        assertEquals(patch.code, MySharedPreferences.getInstance(app, 0).getPathsID());
        assertEquals(patch.code, ((TextView) home.findViewById(R.id.tv_device_name)).getText().toString());
        // getCreatedFromResId gives the resource the drawable was loaded from, so the connected
        // icon is compared by resource id.
        assertEquals(R.drawable.ech_bluetooth_yes,
                shadowOf(((ImageView) home.findViewById(R.id.image_connect)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void qrPictureBindsANewPatchInPlaceOfTheOldOne() throws Exception {
        // Two patches with different MACs; only the old one is on the server, stored with its MAC
        // without colons.
        PatchStandIn old = new PatchStandIn("AA:BB:CC:00:00:01"), patch = new PatchStandIn("AA:BB:CC:00:00:02");
        BackendStandIn.addPatch(ann, old.code, "AABBCC000001");
        patch.advertise();
        login(EMAIL, PWD);
        // This service is built without an intent, and idling runs its connect; the old patch must
        // be linked before the scan replaces it.
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        assertTrue(old.isConnected());

        QRScanActivity q = scanScreen();
        // The QR picture of the new patch's code is handed to the capture fragment in place of a
        // camera frame.
        CaptureFragment.setCameraImage(qr(patch.code));
        bound(q, ann, patch);
        // The old patch loses its link and the account still holds a single patch, so the new one
        // replaced the old rather than being added.
        assertFalse(old.isConnected());
        assertEquals(1, BackendStandIn.account(EMAIL).getJSONArray("patchs").length());
    }

    @Test
    public void codesThatCannotBeBoundAreRefused() throws Exception {
        // A second account owns an advertising patch, so a scan could find it, yet the server must
        // refuse binding it here.
        BackendStandIn.addAccount("other@example.com", MD5Util.md5(PWD));
        PatchStandIn theirs = new PatchStandIn("AA:BB:CC:00:00:03");
        BackendStandIn.addPatch(BackendStandIn.addPerson("other@example.com", "Zoe"), theirs.code, "AABBCC000003");
        theirs.advertise();
        login(EMAIL, PWD);
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);

        QRScanActivity q = scanScreen();
        // A QR picture holding a web link rather than a patch code ends in the scan_result_wrong
        // dialog after one looper pass.
        CaptureFragment.setCameraImage(qr("https://example.com"));
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.scan_result_wrong), dialog());

        // Each case opens a fresh screen through scanScreen, which also clears the record of
        // started activities.
        q = scanScreen();
        ((EditText) q.findViewById(R.id.et_code)).setText(theirs.code);
        tap(q, R.string.lb_connect);
        // await polls until the server's device_has_bind refusal shows; afterwards the account's
        // patch list is still empty.
        await(() -> app.getString(R.string.device_has_bind).equals(dialog()));
        assertEquals(0, BackendStandIn.account(EMAIL).getJSONArray("patchs").length());

        // a token the server no longer knows: the user is logged out
        MySharedPreferences.getInstance(app).saveToken("expired");
        q = scanScreen();
        CaptureFragment.setCameraImage(qr(theirs.code));
        await(() -> app.getString(R.string.user_token_fail).equals(dialog()));
        // The token-failure dialog's left button opens LoginActivity and clears the logged-in
        // flag.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mydialog_left).performClick();
        assertEquals(LoginActivity.class.getName(), started(q));
        assertFalse(MySharedPreferences.getInstance(app).getIsLogined());

        q = scanScreen();
        ((EditText) q.findViewById(R.id.et_code)).setText("12345");
        // This code is refused with a toast at once, with no await, so the refusal happens before
        // any BLE scan or server reply.
        tap(q, R.string.lb_connect);
        assertEquals("请输入正确的编码！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingEndsTheScanAndAFailedBindIsShown() throws Exception {
        PatchStandIn patch = new PatchStandIn("AA:BB:CC:00:00:05");
        patch.advertise();
        login(EMAIL, PWD);
        // back while the scan looks for a patch not in reach: the scan ends, no dialog comes later
        ActivityController<QRScanActivity> left = Robolectric.buildActivity(QRScanActivity.class,
                new Intent(app, QRScanActivity.class).putExtra(MyService.USERID_TAG, ann)).setup();
        ((EditText) left.get().findViewById(R.id.et_code)).setText("V01000004");
        tap(left.get(), R.string.lb_connect);
        await(() -> BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING);
        // Destroying the screen must stop the scan at once; idling 30 s past that shows that no
        // no_device_find dialog arrives later.
        left.pause().stop().destroy();
        assertEquals(BleScanState.STATE_IDLE, BleManager.getInstance().getScanSate());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotEquals(app.getString(R.string.no_device_find), dialog());

        // the server out of reach when the patch found is bound: the user is told
        QRScanActivity q = scanScreen();
        ((EditText) q.findViewById(R.id.et_code)).setText(patch.code);
        tap(q, R.string.lb_connect);
        await(() -> BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING);
        // The backend stops after the scan starts, so the patch is found but the bind request has
        // no server and must end in bind_fail.
        BackendStandIn.stop();
        // One full SCAN_TIME_OUT of looper time lets the scan end and the bind request go out.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BleManager.SCAN_TIME_OUT));
        await(() -> app.getString(R.string.bind_fail).equals(dialog()));
    }

    // ---------------------------------------------------------------- helpers

    /** The scan screen as the main screen's scan button opens it for Ann, in slot 0. */
    QRScanActivity scanScreen() {
        // Clears earlier starts so that started(q) reports only what this screen opens.
        shadowOf(app).clearNextStartedActivities();
        // SELECT_TAG 0 picks the slot the patch goes into; bound checks slot 0 of swDevicesList.
        Intent i = new Intent(app, QRScanActivity.class).putExtra(MyService.SELECT_TAG, 0).putExtra(MyService.USERID_TAG, ann);
        return Robolectric.buildActivity(QRScanActivity.class, i).setup().get();
    }

    /** Waits for the server's check and the BLE scan's end, then checks the patch is bound to userId in slot 0 and connected. */
    void bound(QRScanActivity q, int userId, PatchStandIn patch) throws Exception {
        // First waits for the BLE scan to start, then runs the main looper's clock through the
        // whole scan timeout so the scan ends with the patch found.
        await(() -> BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BleManager.SCAN_TIME_OUT));
        // The screen finishes once the bind is done and has opened BindDeviceActivity.
        await(q::isFinishing);
        assertEquals(BindDeviceActivity.class.getName(), started(q));
        JSONArray patchs = BackendStandIn.account(EMAIL).getJSONArray("patchs");
        // The newest entry of the account's patchs array is the one just bound, with the MAC
        // stored without colons.
        JSONObject p = patchs.getJSONObject(patchs.length() - 1);
        assertEquals(userId, p.getInt("userId"));
        assertEquals(patch.code, p.getString("patchId"));
        assertEquals(patch.mac.replace(":", ""), p.getString("patchMac"));
        // One more idle lets the service act on the bind before slot 0 and the link are checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(userId, ((HBApplication) app).swDevicesList.get(0).userId);
        assertTrue(patch.isConnected());
    }
}
