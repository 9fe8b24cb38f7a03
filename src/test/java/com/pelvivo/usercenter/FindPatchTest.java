/*
 * Runs the "find my patch" flow with native graphics, so the QR bitmaps can really be decoded. Two
 * PatchStandIn devices advertise at different signal strengths, and only the nearer one is
 * registered to a person on the account. After login and a manual MyService start, FindQRActivity
 * must show that code as text and as a readable QR image, name its owner in a dialog, copy the
 * code to the clipboard and save the image as a JPEG. The second test checks that backing out
 * during the scan leaves BleManager idle. decode reads a Bitmap with ZXing's QRCodeReader.
 */
package com.pelvivo.usercenter;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleScanState;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelvivo.backend.BackendStandIn;
import com.pelvivo.devices.PatchStandIn;
import com.pelvivo.service.MyService;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MD5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.pelvivo.login.Steps.dialog;
import static com.pelvivo.login.Steps.login;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** "Find my patch" (FindQRActivity): the nearest patch's code as text and QR picture, copied, saved, and whose it is. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindPatchTest {
    /**
     * One account, shared by the test's backend setup and its login.
     */
    static final String EMAIL = "parent@example.com", PWD = "secret1";
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        BackendStandIn.start(app);
        // The shadow Bluetooth adapter is enabled before each test so that scans can start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void nearestPatchIsShownCopiedSavedAndItsOwnerNamed() throws Exception {
        BackendStandIn.addAccount(EMAIL, MD5Util.md5(PWD));
        int ann = BackendStandIn.addPerson(EMAIL, "Ann");
        // The second constructor argument here is the device's address with its colons removed.
        // Only near is registered to the person, so the owner dialog depends on near being picked.
        PatchStandIn near = new PatchStandIn("AA:BB:CC:12:34:56"), far = new PatchStandIn("AA:BB:CC:65:43:21");
        BackendStandIn.addPatch(ann, near.code, "AABBCC123456");
        near.rssi = -40;
        // −40 is a stronger signal than −80, so near is the closer patch. far advertises first, so
        // choosing by arrival order would pick the wrong one.
        far.rssi = -80;
        far.advertise();
        near.advertise();
        login(EMAIL, PWD);
        // The service is created and given start id 1 by hand. Idling the main looper then runs
        // the work it posts.
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        // Coarse location is granted before the screen is created, since the screen's scan starts
        // during setup.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        FindQRActivity a = Robolectric.buildActivity(FindQRActivity.class).setup().get();
        TextView code = a.findViewById(R.id.tv_qr);
        // the service's own scan reports first
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals("from MyService's QR_CODE", near.code, code.getText().toString());
        // then the screen's scan ends
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(near.code, code.getText().toString());
        ImageView qr = a.findViewById(R.id.ivTwoCode);
        // Decoding the drawable checks the image's content, not merely that an image is set.
        assertEquals(near.code, decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
        assertEquals(String.format(app.getString(R.string.device_has_user_bind), "Ann"), dialog());

        // copyText is called directly, as an onClick handler would be, with a null view.
        a.copyText(null);
        assertEquals(near.code, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        qr.performLongClick();
        // A long press opens a popup window, and its centre button is the save action.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_center).performClick();
        assertEquals(app.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
        File saved = new File(Environment.getExternalStorageDirectory(), "echQR/" + near.code + ".jpg");
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        // The saved file is decoded back, so the QR must survive JPEG compression.
        assertEquals(near.code, decode(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)));
    }

    @Test
    public void leavingBeforeTheScanEndsStopsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<FindQRActivity> screen = Robolectric.buildActivity(FindQRActivity.class).setup();
        // setup() alone starts the screen's scan.
        assertEquals(BleScanState.STATE_SCANNING, BleManager.getInstance().getScanSate());
        screen.get().backAction(null);
        screen.pause().stop().destroy();
        // After backAction and the full lifecycle teardown, the scan state must be idle again.
        assertEquals(BleScanState.STATE_IDLE, BleManager.getInstance().getScanSate());
    }

    static String decode(Bitmap b) throws Exception {
        // The pixels are filled row by row with a stride equal to the width, as RGBLuminanceSource
        // expects.
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // QRCodeReader throws if no code is found, which fails the test instead of returning an
        // empty string.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
    }
}
