/*
 * Drives the user-centre screens through Robolectric as a user would: each test builds an
 * activity, finds the view showing a given string, clicks it, then waits until the backend's
 * stored account, the shared preferences, the local database, a started intent or a shown dialog
 * reflects the action. BackendStandIn is started before and stopped after each test, and logIn
 * must run before any check that reads the account's appSet. The helpers find and texts walk the
 * decor view tree, click taps the nearest clickable ancestor and runs the main looper, scroll
 * pushes a picker value as a wheel would, and started pops the next started-activity intent.
 */
package com.pelvivo.usercenter;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelvivo.backend.BackendStandIn;
import com.pelvivo.databasemode.TempInfo;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.login.LoginActivity;
import com.pelvivo.login.Steps;
import com.pelvivo.repeater.RPTInterfaceActivity;
import com.pelvivo.service.DownloadService;
import com.pelvivo.smartech.Activity_3;
import com.pelvivo.smartech.GuideActivity;
import com.pelvivo.smartech.LaunchActivity;
import com.pelvivo.smartech.MainActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MD5Util;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.view.InstructionManualfDialog;
import com.pelvivo.view.PrivacyPolicyDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.pelvivo.login.Steps.await;
import static com.pelvivo.login.Steps.toast;
import static org.robolectric.Shadows.shadowOf;

/**
 * The User tab (Activity_3) and the user centre behind it (About and its update, feedback by mail,
 * the static pages), driven as a user does against the backend stand-in and a GreenMail server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
    /**
     * Credentials logIn registers with the backend (the password as MD5Util.md5 of PWD) and then
     * types in plain form; account() looks the account up by EMAIL.
     */
    static final String EMAIL = "parent@example.com", PWD = "secret1";
    Application app;
    MySharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The preferences object the screens also write, so the tests read the values the screens
        // stored.
        prefs = MySharedPreferences.getInstance(app);
        // Started before any activity is built so the screens' first requests find it.
        BackendStandIn.start(app);
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void alarmSwitchesAreSavedAndUploaded() throws Exception {
        logIn();
        Activity_3 a = Robolectric.buildActivity(Activity_3.class).setup().get();
        ToggleButton heat = a.findViewById(R.id.tb_police_function), fall = a.findViewById(R.id.tb_police_fall);
        // Both alarms start on, so each first click turns one off.
        assertTrue(heat.isChecked() && fall.isChecked());
        // the server keeps "0" for an alarm on, "1" for off
        heat.performClick();
        // The upload runs asynchronously, so await polls the server's appSet until the flipped
        // value appears.
        await(() -> appSet().optInt("hiTemp") == 1);
        fall.performClick();
        await(() -> appSet().optInt("dropOff") == 1);
        // With both toggles off, both local alarm flags are false; turning them back on below must
        // restore both.
        assertFalse(prefs.getWainAction() || prefs.getLostDeviceWainAction());
        heat.performClick();
        await(() -> appSet().optInt("hiTemp") == 0);
        fall.performClick();
        await(() -> appSet().optInt("dropOff") == 0);
        assertTrue(prefs.getWainAction() && prefs.getLostDeviceWainAction());
    }

    @Test
    public void thresholdIsSetThenConvertedToFahrenheit() throws Exception {
        logIn();
        Activity_3 a = Robolectric.buildActivity(Activity_3.class).setup().get();
        TextView temp = a.findViewById(R.id.tv_temp);
        // Before any change the shown threshold is 38.0, in °C.
        assertEquals("38.0", temp.getText().toString());

        click(a, app.getString(R.string.la_set_alarm_temp_value));
        View picker = shadowOf(app).getLatestPopupWindow().getContentView();
        // The hours wheel gives the whole degrees and the minutes wheel the tenth: 37 and 8 make
        // 37.8.
        scroll(picker.findViewById(R.id.numberPicker_setting_hours), 37);
        scroll(picker.findViewById(R.id.numberPicker_setting_mins), 8);
        picker.findViewById(R.id.btn_setting_selecttime_ok).performClick();
        assertEquals("37.8", temp.getText().toString());
        await(() -> appSet().optString("alarmTemp").equals("37.8"));

        click(a, app.getString(R.string.la_set_metric));
        picker = shadowOf(app).getLatestPopupWindow().getContentView();
        // Index 1 selects Fahrenheit, as the tv_metric check shows; 37.8 °C becomes 37.8 × 9/5 +
        // 32 = 100.04, shown as 100.0.
        scroll(picker.findViewById(R.id.numberPicker_setting_times), 1);
        picker.findViewById(R.id.btn_setting_selectalarmtimes_ok).performClick();
        assertEquals("100.0", temp.getText().toString());
        assertEquals(app.getString(R.string.fahrenheit), ((TextView) a.findViewById(R.id.tv_metric)).getText().toString());
        // the server keeps the threshold in °C
        await(() -> appSet().optInt("tempUnit") == 1);
        // Converting 100.0 °F back gives (100.0 − 32) × 5/9 = 37.78, which rounds to the 37.8
        // checked here.
        assertEquals("37.8", appSet().optString("alarmTemp"));
    }

    @Test
    public void emergencyRingIsPreviewedAndSavedForTheAlarms() throws Exception {
        logIn();
        Activity_3 a = Robolectric.buildActivity(Activity_3.class).setup().get();
        Uri emergency = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.emergency);
        // Gives ShadowMediaPlayer a 2000 ms media entry for the emergency sound's data source,
        // which the shadow needs before a player can play that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, emergency), new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created from here on; the last one created is taken as the
        // preview.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        click(a, app.getString(R.string.la_set_ring));
        View picker = shadowOf(app).getLatestPopupWindow().getContentView();
        // Turning the ring wheel starts a preview at once, before OK is pressed.
        scroll(picker.findViewById(R.id.numberPicker_setting_ring), 1);
        ShadowMediaPlayer preview = shadowOf(players.get(players.size() - 1));
        assertEquals(emergency, preview.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());

        // OK stores the choice: the label shows the emergency name and the stored path is the
        // resource URI string.
        picker.findViewById(R.id.btn_setting_selectring_ok).performClick();
        assertEquals(app.getString(R.string.emergency), ((TextView) a.findViewById(R.id.tv_metric_ring)).getText().toString());
        // the ring MyService plays on a high-temperature alarm
        assertEquals(emergency.toString(), prefs.getHightTempVoicePath());
    }

    @Test
    public void clearDataEmptiesLocalAndServerRecords() throws Exception {
        logIn();
        // One reading on the server and a matching one in the local database, so the clear has
        // something to remove on both sides.
        int userId = BackendStandIn.addPerson(EMAIL, "Ann");
        BackendStandIn.addTemperature(userId, "2026-01-05 10:00:00", "37.5");
        DataBaseUtil db = DataBaseUtil.getInstance(app);
        db.saveTempInfo(new TempInfo(null, userId, "2026-01-05 10:00:00", "37.5", "", 0));
        Activity_3 a = Robolectric.buildActivity(Activity_3.class).setup().get();

        click(a, app.getString(R.string.la_set_clear));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The right button confirms; the clear finishes asynchronously, so the test waits for the
        // dialog to close.
        confirm.findViewById(R.id.btn_mydialog_right).performClick();
        await(() -> !confirm.isShowing());
        assertEquals(0, account().getJSONArray("temps").length());
        assertTrue(db.getALLTempInfo().isEmpty());

        // the session has ended meanwhile: the server refuses, and the wait ends
        prefs.saveToken("expired");
        click(a, app.getString(R.string.la_set_clear));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mydialog_right).performClick();
        // The latest dialog after confirming is the progress dialog; the test passes only if it
        // closes even though the server refuses the expired token.
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
    }

    @Test
    public void logOutThenTheNextStartOpensLogin() throws Exception {
        // a fresh install's first start shows the guide
        assertEquals(GuideActivity.class.getName(), started(Robolectric.buildActivity(LaunchActivity.class).setup().get()));
        logIn();
        Activity_3 a = Robolectric.buildActivity(Activity_3.class).setup().get();

        // Logging out asks for confirmation; after the right button the activity finishes,
        // LoginActivity is started, an EXIT broadcast is sent and the server's account loses its
        // token.
        click(a, app.getString(R.string.la_set_logout));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mydialog_right).performClick();
        await(a::isFinishing);
        assertEquals(LoginActivity.class.getName(), started(a));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> MainActivity.EXIT.equals(i.getAction())));
        assertFalse(account().has("token"));

        // The first start has already happened, so this launch skips the guide and, with no
        // session, opens login.
        assertEquals(LoginActivity.class.getName(), started(Robolectric.buildActivity(LaunchActivity.class).setup().get()));
    }

    @Test
    public void checkUpdateSaysSoWhenNoneIsNewer() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version label is the version string followed by the package's versionName.
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertNotNull(versionName);
        assertEquals(app.getString(R.string.version) + versionName, ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        click(about, app.getString(R.string.lb_check_update));
        // With no newer version set on the backend, the check ends in the latest_version toast
        // only.
        await(() -> app.getString(R.string.latest_version).equals(toast()));
    }

    @Test
    public void checkUpdateDownloadsTheNewerApkAndAsksToInstallIt() throws Exception {
        PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // One more than the installed versionCode makes the backend offer a newer release.
        BackendStandIn.setVersionCode(installed.versionCode + 1);
        // 20000 bytes of value 7 form the APK body, so the downloaded file can be compared byte
        // for byte.
        byte[] apk = new byte[20000];
        Arrays.fill(apk, (byte) 7);
        BackendStandIn.setApk(apk);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        click(about, app.getString(R.string.lb_check_update));
        // The check is asynchronous; wait until the offer dialog is showing.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.soft_update_info), ((TextView) offer.findViewById(R.id.text_content)).getText().toString());
        offer.findViewById(R.id.btn_mydialog_right).performClick();
        // Confirming starts DownloadService instead of downloading itself; its intent is captured
        // here and run by hand below.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());

        // the device's view of the two packages: the download is signed as the installed app is
        File saved = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + ".apk");
        Signature sig = new Signature(new byte[] {1, 2, 3});
        // The installed package and the archive at the saved path report one identical signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {sig};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {sig};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(saved.getAbsolutePath(), archive);

        // create then startCommand with flags 0 and start id 1 runs the service as the system
        // would start it.
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // By the time startCommand returns, a notification with id 6 is posted.
        assertTrue(shadowOf(nm).getNotification(6) != null);
        // The download completes on another thread, so wait for the install activity to be
        // started.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());  // a file:// URI throws on Android 7+
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Reading through the content resolver proves the shared URI gives back every downloaded
        // byte.
        assertArrayEquals(apk, app.getContentResolver().openInputStream(install.getData()).readAllBytes());
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                app.getString(R.string.download_complete).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
    }

    @Test
    public void clearImageCacheSaysSo() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        click(about, app.getString(R.string.lb_clear_cache));
        // The cache clear answers at once, so the toast is read right after the click with no
        // await.
        assertEquals(app.getString(R.string.clear_all_over), toast());
    }

    @Test
    public void feedbackArrivesByMailAndAnEmptyOneIsRefused() throws Exception {
        // A dynamic port avoids clashing with anything already listening.
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.setUser("feedback@mailer.example", "MAIL_PASSWORD_PLACEHOLDER"); // the account FeedBackActivity sends from
        mail.start();
        try {
            // The SMTP settings are set as system properties before any FeedBackActivity is built,
            // pointing its send at GreenMail's port.
            System.setProperty("mail.smtp.host", "127.0.0.1");
            System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
            System.setProperty("mail.smtp.user", "feedback@mailer.example");
            System.setProperty("mail.smtp.password", "MAIL_PASSWORD_PLACEHOLDER");

            FeedBackActivity empty = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
            click(empty, app.getString(R.string.lb_submit));
            // An empty message is refused with the no_content dialog; the later count of one
            // received mail shows nothing was sent.
            assertEquals(app.getString(R.string.no_content), dialogText());

            FeedBackActivity f = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
            ((EditText) f.findViewById(R.id.edt_msg)).setText("The alarm woke us at 38.2");
            click(f, app.getString(R.string.lb_submit));
            // Both must hold: the mail has arrived and the success dialog is showing.
            await(() -> mail.getReceivedMessages().length == 1 && app.getString(R.string.commit_success).equals(dialogText()));
            jakarta.mail.internet.MimeMessage m = mail.getReceivedMessages()[0];
            assertEquals(app.getString(R.string.feedback), m.getSubject());
            // The recipient is MyConfig.MAIL and the subject the feedback string.
            assertEquals(MyConfig.MAIL, m.getAllRecipients()[0].toString());
            assertTrue(GreenMailUtil.getBody(m).contains("The alarm woke us at 38.2"));

            // sent on after the user has left: no dialog on the closed screen
            FeedBackActivity left = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
            ((EditText) left.findViewById(R.id.edt_msg)).setText("Thanks");
            click(left, app.getString(R.string.lb_submit));
            // Back closes the screen while the send goes on in the background.
            left.onBackPressed();
            await(() -> mail.getReceivedMessages().length == 2);
            // The pause and idle let any result posted to the main thread run, so a success dialog
            // would be showing now if one were still posted.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(app.getString(R.string.commit_success).equals(dialogText()));
        } finally {
            // Stops the server even when an assertion fails; the system properties stay set.
            mail.stop();
        }
    }

    @Test
    public void linksOpenTheirScreensAndThePagesShowTheirContent() throws Exception {
        Activity_3 a = Robolectric.buildActivity(Activity_3.class).setup().get();
        // Each pair maps a link label on the User tab to the screen its click must start; started
        // consumes one intent per click, so each check sees only that click's intent.
        Object[][] links = {{R.string.la_set_instruction, InstructionActivity.class}, {R.string.feedback, FeedBackActivity.class},
                {R.string.la_set_change_pwd, ChangePasswordActivity.class}, {R.string.la_set_find_qr, FindQRActivity.class},
                {R.string.la_set_repeater, RPTInterfaceActivity.class}, {R.string.la_set_about, AboutActivity.class},
                {R.string.la_set_faq, FAQsActivity.class}};
        for (Object[] link : links) {
            click(a, app.getString((Integer) link[0]));
            assertEquals(((Class<?>) link[1]).getName(), started(a));
        }
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Object[][] aboutLinks = {{R.string.lb_company_profile, CompanyProfileActivity.class},
                {R.string.lb_privacy, PrivacyActivity.class}, {R.string.lb_terms, TermofUseActivity.class}};
        for (Object[] link : aboutLinks) {
            click(about, app.getString((Integer) link[0]));
            assertEquals(((Class<?>) link[1]).getName(), started(about));
        }

        // Each pair maps a page to the string it must show anywhere in its layout.
        Object[][] pages = {{CompanyIntroActivity.class, R.string.lb_company_intro_text},
                {CompanyProfileActivity.class, R.string.lb_company_profile_text}, {FAQsActivity.class, R.string.lb_faqs_text},
                {PrivacyActivity.class, R.string.lb_privacy_text}, {TermofUseActivity.class, R.string.lb_terms_text}};
        for (Object[] page : pages) {
            Activity p = Robolectric.buildActivity(((Class<?>) page[0]).asSubclass(Activity.class)).setup().get();
            assertTrue(page[0] + " shows its text", texts(p.getWindow().getDecorView()).contains(app.getString((Integer) page[1])));
        }
        Activity instruction = Robolectric.buildActivity(InstructionActivity.class).setup().get();
        // The instruction screen shows an image, not text.
        assertTrue(((android.widget.ImageView) instruction.findViewById(R.id.iv_instruction)).getDrawable() != null);
        // Saved before UserInfoActivity is built, since the phone label is filled when the screen
        // is created.
        prefs.saveUserLoginPhoneNum("0123456789");
        Activity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals("0123456789", ((TextView) info.findViewById(R.id.tv_phone)).getText().toString());

        // A plain activity hosts the two dialogs.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog privacy = new PrivacyPolicyDialog(host);
        privacy.show();
        assertTrue(texts(privacy.getWindow().getDecorView()).contains(app.getString(R.string.la_privacy_text)));
        InstructionManualfDialog manual = new InstructionManualfDialog(host);
        manual.setTitle("Autostart");
        manual.setContent(R.string.la_autostart_text);
        manual.setLeftButtonText("Later");
        manual.show();
        // texts ends each TextView's text with a newline, so title then content proves they appear
        // in adjacent text views in that order.
        assertTrue(texts(manual.getWindow().getDecorView()).contains("Autostart\n" + app.getString(R.string.la_autostart_text)));
        assertEquals("Later", manual.getLeftButton().getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in through LoginActivity as a user does, and waits for the settings it fetches after. */
    void logIn() throws Exception {
        // The backend holds MD5Util.md5 of the password, while Steps.login types the plain one.
        BackendStandIn.addAccount(EMAIL, MD5Util.md5(PWD));
        Steps.login(EMAIL, PWD);
        // The settings id is saved once the post-login settings fetch completes; while it is empty
        // the fetch has not finished.
        await(() -> !prefs.getSetId().isEmpty());
    }

    JSONObject account() throws Exception {
        return BackendStandIn.account(EMAIL);
    }

    JSONObject appSet() {
        try {
            // Checked exceptions become AssertionError so appSet can be called inside the await
            // conditions without a throws clause.
            return account().getJSONObject("appSet");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Null when nothing was started; the intent is consumed, so a second call sees the next
        // one.
        return i == null ? null : i.getComponent().getClassName();
    }

    /** Taps the view showing text, as a touch does: the nearest clickable view holding it gets the click. */
    static void click(Activity a, String text) {
        // find searches depth first and the first exact match wins.
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) fail("no view shows " + text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Runs work the click posted to the main thread, such as showing a popup or starting an
        // activity, before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View v, String text) {
        // Matches the whole text exactly; Button and EditText count too, being TextView
        // subclasses.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Each TextView's text gets its own trailing newline, in depth-first order.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Turns a picker's wheel to value: the picker reports the change to its listener as a scroll does. */
    static void scroll(NumberPicker picker, int value) {
        // NumberPicker.setValue does not notify the listener, so the listener is called by hand
        // with the old and new values.
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown, the latest one is closed, or it has no text_content
        // view.
        TextView content = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.text_content);
        return content == null ? null : content.getText().toString();
    }
}
