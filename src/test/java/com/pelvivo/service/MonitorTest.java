/*
 * Robolectric tests check live patch monitoring on the Home panel. setUp starts the backend and
 * fills the local database with one person and the patch in slot 0. It registers a one-second
 * default ring for ShadowMediaPlayer and records every MediaPlayer created. It then starts
 * MyService, builds Activity_0 and idles one second so the service connects. Each test makes
 * PatchStandIn send readings or reports, or sends service broadcasts, then idles the main looper
 * and reads the panel's text and icon, the latest dialog, the ring player or the patch's state.
 */
package com.pelvivo.service;

import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivo.backend.BackendStandIn;
import com.pelvivo.databasemode.Patchs;
import com.pelvivo.databasemode.Person;
import com.pelvivo.devices.PatchStandIn;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.smartech.Activity_0;
import com.pelvivo.smartech.HBApplication;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.view.FallOffDialog;
import com.pelvivo.view.FaultDialog;
import com.pelvivo.view.LowbatteryDialog;
import com.pelvivo.view.WainTempDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live monitoring as a logged-in user sees it: Mia's patch is bound in slot 0, the Home tab is open
 * and MyService holds the link to the patch stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    /**
     * Person id saved in the database; the temperature rows and the slot checks are looked up by
     * it.
     */
    static final int MIA = 41;
    Application app = RuntimeEnvironment.getApplication();
    PatchStandIn patch;
    Activity_0 home;
    /**
     * Filled by the create listener in setUp; its last entry is the ring a temperature alarm
     * started.
     */
    List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        BackendStandIn.start(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MyConfig.canUse = true;  // as MainActivity sets it on a phone with Bluetooth LE
        // the default ring plays (a one-second sound); another sound would fail to load
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.default_ring)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records each player as it is created, so a test can reach the ring the app started
        // without a handle from the app.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        patch = new PatchStandIn("AA:BB:CC:DD:EE:FF");
        DataBaseUtil db = DataBaseUtil.getInstance(app);
        // The database is emptied first, so slot 0 holds only the person and patch saved next.
        db.deleteAllPerson();
        db.deleteAllPatchs();
        db.deleteAllTempInfo();
        db.savePerson(new Person(null, MIA, "Mia", 1, "2019-03-04", "", "", 0, 5));
        // The patch row ties the person id to the patch's code and MAC, which the service reads to
        // connect.
        db.savePaths(new Patchs(null, MIA, patch.code, patch.mac, 1));

        // MainActivity starts the service and hosts Activity_0 as its Home tab (a host part Robolectric's
        // TabHost does not do): both are opened here as Android would.
        Robolectric.buildService(MyService.class, new Intent(app, MyService.class)).create().startCommand(0, 1);
        home = Robolectric.buildActivity(Activity_0.class).setup().get();
        // One second of looper time lets the service find and connect the patch before any test
        // begins.
        idle(1000);
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void panelShowsConnectionAndEachReading() {
        assertTrue(patch.isConnected());
        assertEquals(R.drawable.ech_bluetooth_yes, icon());
        assertEquals(patch.code, text(R.id.tv_device_name));

        patch.sendTemperature(36.8);
        idle(100);
        // Readings show one decimal and ℃ and are stored as text under the person; after one
        // reading, get(0) is the only row.
        assertEquals("36.8℃", text(R.id.tv_temp));
        assertEquals("36.8", DataBaseUtil.getInstance(app).getTempInfoByUserID(MIA, 1).get(0).getTemData());
        patch.sendTemperature(37.1);
        idle(100);
        assertEquals("37.1℃", text(R.id.tv_temp));

        // °F with a threshold of 99.0 °F, as the settings tab saves and announces it: 37.5 ℃ is over it
        MySharedPreferences.getInstance(app).saveMetric(1);
        MySharedPreferences.getInstance(app).saveWainTemp("99.0");
        // The broadcast makes the unit and threshold be read again; 37.5 ℃ × 9/5 + 32 = 99.5 ℉,
        // above 99.0, so the panel and alarm dialog show 99.5℉.
        app.sendBroadcast(new Intent(MyService.ACTION_TEMPMODECHANGE));
        patch.sendTemperature(37.5);
        idle(100);
        assertEquals("99.5℉", text(R.id.tv_temp));
        assertEquals("99.5℉", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_title)).getText().toString());
    }

    @Test
    public void highReadingAlarmsUntilIKnow() {
        // 38.5 ℃ opens WainTempDialog with the person's name and starts the ring.
        patch.sendTemperature(38.5);
        idle(100);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof WainTempDialog && d.isShowing());
        assertEquals("38.5℃", ((TextView) d.findViewById(R.id.text_title)).getText().toString());
        assertEquals(app.getString(R.string.temp_wain_content, "Mia"), dialogText(d));
        MediaPlayer ring = players.get(players.size() - 1);
        assertTrue(ring.isPlaying());

        // The left button closes the dialog and releases the ring, leaving its player in the END
        // state.
        d.findViewById(R.id.btn_mydialog_left).performClick();
        assertFalse(d.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
    }

    @Test
    public void patchReportsShowTheirDialogs() {
        patch.sendFallOff();
        idle(100);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof FallOffDialog && d.isShowing());
        assertEquals(app.getString(R.string.fall_down_content, "Mia"), dialogText(d));
        d.dismiss();

        // fall-off alarm switched off in the settings; a battery level over 20 % is no alarm
        MySharedPreferences.getInstance(app).saveLostDeviceWainAction(false);
        // With fall-off alarms off and the battery at 50 %, the count of shown dialogs must not
        // grow.
        int shown = ShadowDialog.getShownDialogs().size();
        patch.sendFallOff();
        patch.sendBattery(50);
        idle(100);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // 10 % is under the 20 % limit, so LowbatteryDialog appears.
        patch.sendBattery(10);
        idle(100);
        d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof LowbatteryDialog && d.isShowing());
        assertEquals(app.getString(R.string.low_battery_one, "Mia"), dialogText(d));

        patch.sendFault();
        idle(100);
        d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof FaultDialog && d.isShowing());
        assertEquals(app.getString(R.string.fault_one, "Mia"), dialogText(d));
    }

    @Test
    public void turningThePatchOffFromThePanel() {
        patch.sendTemperature(36.8);
        idle(100);
        // close_path asks for confirmation; the left button sends CMD_CLOSE as the last command,
        // the patch turns off and drops its link, and the panel resets.
        home.findViewById(R.id.close_path).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.is_shut_down), dialogText(d));
        d.findViewById(R.id.btn_mydialog_left).performClick();
        idle(100);
        assertEquals(PatchStandIn.CMD_CLOSE, (byte) patch.commands.get(patch.commands.size() - 1));
        assertFalse(patch.isOn());
        assertFalse(patch.isConnected());
        assertTrue(icon() != R.drawable.ech_bluetooth_yes);
        // Only the prefix is checked, since text may follow the dashes.
        assertTrue(text(R.id.tv_temp).startsWith("--.-"));

        // A second tap with no link shows a toast in place of the dialog.
        home.findViewById(R.id.close_path).performClick();
        assertEquals("贴片未连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reconnectsAfterADrop() {
        // The link is cut from the patch's side, not by the app.
        patch.dropLink();
        idle(100);
        assertFalse(patch.isConnected());
        assertTrue(icon() != R.drawable.ech_bluetooth_yes);
        assertEquals("--.-", text(R.id.tv_temp));

        // 5100 ms of looper time is long enough for the service's retry to reconnect the patch.
        idle(5100);
        assertTrue(patch.isConnected());
        assertEquals(R.drawable.ech_bluetooth_yes, icon());
        patch.sendTemperature(37.0);
        idle(100);
        assertEquals("37.0℃", text(R.id.tv_temp));
    }

    @Test
    public void serviceCommandsFreeAndConnectASlot() {
        HBApplication application = (HBApplication) app;
        // the person's patch unbound (CreateAndUpdateUserActivity): slot 0 is freed
        app.sendBroadcast(new Intent(MyService.ACTION_MYSERVICE).putExtra(MyService.VALUE_TAG, 3).putExtra(MyService.SELECT_TAG, 0));
        idle(100);
        assertFalse(patch.isConnected());
        assertEquals(-1, application.swDevicesList.get(0).userId);
        assertEquals("", MySharedPreferences.getInstance(app, 0).getPathsID());
        idle(6000);
        assertFalse(patch.isConnected());

        // bound again in slot 0 (QRScanActivity), then told to the service
        application.swDevicesList.get(0).userId = MIA;
        application.swDevicesList.get(0).setBluetoothDevice(patch.device);
        MySharedPreferences.getInstance(app, 0).savePathsID(patch.code);
        app.sendBroadcast(new Intent(MyService.ACTION_MYSERVICE).putExtra(MyService.VALUE_TAG, 1).putExtra(MyService.SELECT_TAG, 0));
        idle(100);
        assertTrue(patch.isConnected());
        patch.sendTemperature(36.9);
        idle(100);
        assertEquals("36.9℃", text(R.id.tv_temp));
    }

    @Test
    public void backgroundJoins() throws Exception {
        // the service scheduled the keep-alive job, and the job starts the service when it is not running
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // 1011 is the job id under which the service scheduled ScheduleService.
        JobInfo job = scheduler.getPendingJob(1011);
        assertEquals(ScheduleService.class.getName(), job.getService().getClassName());
        shadowOf(app).clearStartedServices();
        // Started services were cleared just before, so the next started service must be the one
        // the job asks for.
        Robolectric.buildService(ScheduleService.class).create().get().onStartJob(null);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // a Bluetooth connection change starts the service (MyBroadcastReceiver)
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
        idle(100);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // a push notification's alert is re-broadcast as "jpush" (MyJpush)
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).addCategory(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_ALERT, "Time for Mia's medicine"));
        idle(100);
        Intent jpush = null;
        // The last matching broadcast is kept; if none was sent, jpush stays null and the next
        // line fails.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ("jpush".equals(i.getAction())) jpush = i;
        assertEquals("Time for Mia's medicine", jpush.getStringExtra("message"));
        // The re-broadcast names this package, so only this app's receivers get it.
        assertEquals(app.getPackageName(), jpush.getPackage()); // for this app's receivers alone
    }

    /**
     * Advances the main looper's clock by ms, running every task due in that time.
     */
    private void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The drawable resource the panel's connection icon shows, 0 for none or an animation. */
    private int icon() {
        ImageView v = home.findViewById(R.id.image_connect);
        return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static String dialogText(Dialog d) {
        return ((TextView) d.findViewById(R.id.text_content)).getText().toString();
    }
}
