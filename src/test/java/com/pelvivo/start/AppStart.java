package com.pelvivo.start;

import android.app.Activity;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.pelvivo.backend.BackendStandIn;
import com.pelvivo.devices.PatchStandIn;
import com.pelvivo.login.Steps;
import com.pelvivo.utils.MD5Util;
import com.pelvivo.utils.MySharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The app's start under Robolectric (README's start command, not a test of a job): starts the
 * backend stand-in on loopback, opens the manifest's launcher as Android does on a fresh install,
 * follows the activities it starts, saves target/start.png of the screen reached and prints its texts.
 * With -Dstart.patch=1 the user has logged in and the patch stand-in is bound to their person.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        BackendStandIn.start(app);
        // The login has to happen before the launcher opens, so the launcher finds the logged-in
        // state.
        PatchStandIn patch = System.getProperty("start.patch") == null ? null : bindPatch(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = startFrom(launch);
        // what Android does beside: it runs the services the screens started and hosts a TabActivity's
        // current tab (Robolectric's TabHost keeps the tabs' intents only)
        for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(android.app.Service.class), s).create().startCommand(0, 1);
        if (a instanceof TabActivity) a = startFrom(shadowOf(shadowOf(((TabActivity) a).getTabHost()).getCurrentTabSpec()).getContentAsIntent());
        // The reading is sent only after services run and the final screen exists, so a listener
        // is there to get it.
        if (patch != null) patch.sendTemperature(36.8);
        // One second of virtual time lets delayed posts settle before drawing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = a.getWindow().getDecorView();
        // The decor view already has its size from setup(), and createBitmap throws on a zero
        // width or height.
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        try (FileOutputStream o = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Screen reached: " + a.getClass().getName() + " (target/start.png)");
        printTexts(root);
    }

    /** start.patch: a user who logged in (LoginActivity) to an account whose person Mia has the patch stand-in bound. */
    static PatchStandIn bindPatch(android.content.Context app) throws Exception {
        // The adapter is enabled and BLE declared present so code that checks both sees them.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        PatchStandIn patch = new PatchStandIn("AA:BB:CC:DD:EE:FF");
        BackendStandIn.addAccount("ann@example.com", MD5Util.md5("secret1"));
        BackendStandIn.addPatch(BackendStandIn.addPerson("ann@example.com", "Mia"), patch.code, patch.mac.replace(":", ""));
        MySharedPreferences.getInstance(app).saveIsFirstUse(false);
        // Popping the screen the login started leaves the launcher to open it.
        shadowOf(Steps.login("ann@example.com", "secret1")).getNextStartedActivity();  // the launcher opens the next screen
        return patch;
    }

    /** Opens the activity of the intent and each one it starts in turn; returns the last still open. */
    static Activity startFrom(Intent intent) throws Exception {
        Activity current = null;
        // An implicit intent, such as a system permission request, has no component and ends the
        // walk there.
        while (intent != null && intent.getComponent() != null) {  // not past a system screen (permissions)
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity next = Robolectric.buildActivity(cls, intent).setup().get();
            idleMainLooper();
            // A screen that finishes after starting the next one is skipped, but the first is kept
            // so something is always returned when every screen finishes.
            if (current == null || !next.isFinishing()) current = next;
            intent = shadowOf(next).getNextStartedActivity();
        }
        return current;
    }

    static void printTexts(View v) {
        // A hidden group's whole subtree is skipped.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
