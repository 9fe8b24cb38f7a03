package com.pelvivo.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelvivo.smartech.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the screens: type, tap, wait for the server's answer, read the toast or dialog; the QR pictures and served files tests hand over or read back. */
public class Steps {

    /** Idles the main looper (where the HTTP client posts its callbacks) with short sleeps until done holds; 10 s at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s limit. The looper is idled after each sleep because
        // callbacks are posted from other threads.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // Checked once more after the loop. The failure names the last toast and dialog to show
        // where the flow stopped.
        if (!done.getAsBoolean()) fail("timed out; last toast: " + toast() + ", last dialog: " + dialog());
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps the button showing the string textId (the android:onClick buttons have no id). */
    public static void tap(Activity a, int textId) {
        // Depth-first search from the decor view; the first view with that text wins.
        View b = byText(a.getWindow().getDecorView(), a.getString(textId));
        assertNotNull(a.getString(textId), b);
        b.performClick();
    }

    private static View byText(View v, String text) {
        // contentEquals compares the CharSequence text, styled or plain, against the string.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The text of the latest toast (the screens' own toastshow view), or null. */
    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Toasts with a custom view carry their text in R.id.toastshow; plain toasts are read
        // through the shadow.
        return t == null || t.getView() == null ? ShadowToast.getTextOfLatestToast() : ((TextView) t.getView().findViewById(R.id.toastshow)).getText().toString();
    }

    /** The text of the latest MyDialog shown, or null. */
    public static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Dialogs without a text_content view give null.
        TextView content = d == null ? null : (TextView) d.findViewById(R.id.text_content);
        return content == null ? null : content.getText().toString();
    }

    /** The class name of the activity a started next, or null. */
    public static String started(Activity a) {
        // Only peeks, leaving the intent queued for next() or getNextStartedActivity.
        Intent intent = shadowOf(a).peekNextStartedActivity();
        // Expects an explicit intent; an implicit one has no component and would throw here.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The activity a started next, opened as Android would open it. */
    public static <T extends Activity> T next(Activity a, Class<T> cls) {
        assertEquals(cls.getName(), started(a));
        // Built from the started intent so its extras reach the new screen.
        return Robolectric.buildActivity(cls, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    /** Logs in on a new LoginActivity; returns it once it has answered (closed, or shown a toast). */
    public static LoginActivity login(String email, String password) throws InterruptedException {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.et_phone, email);
        type(a, R.id.et_password, password);
        // Counting toasts before the tap keeps a toast from an earlier login from ending the wait.
        int shown = ShadowToast.shownToastCount();
        tap(a, R.string.lb_login);
        // Success means a new toast and a closing screen; failure means the ech_login_fail toast.
        await(() -> ShadowToast.shownToastCount() > shown && (a.isFinishing() || a.getString(R.string.ech_login_fail).equals(toast())));
        return a;
    }

    /** A QR picture of text, as a camera sees it. */
    public static Bitmap qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Set modules are painted opaque black and the rest opaque white.
        for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
        return b;
    }

    /** The bytes served at url (e.g. a photo the app uploaded to the backend stand-in). */
    public static byte[] get(String url) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
