/*
 * Robolectric tests that drive the main screen (MainActivity and its tab host), its Home tab
 * Activity_0 and the screens reached from it, against BackendStandIn and a PatchStandIn that
 * MyService links to. setUp fixes the clock at TODAY 10:30, enables Bluetooth LE and an
 * accelerometer, records every MediaPlayer created so alarms can be counted, and creates one
 * account with two people, Mia holding the patch. Most tests then call openMain, which builds
 * MainActivity, runs the MyService it asked to start and builds the Home tab from the tab host's
 * intent. Because the main looper only moves when idle is called, each check first advances it or
 * joins the chart's background thread.
 */
package com.pelvivo.smartech;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import cn.jpush.android.api.JPushInterface;
import com.pelvivo.backend.BackendStandIn;
import com.pelvivo.databasemode.CoolingRecordInfo;
import com.pelvivo.databasemode.Person;
import com.pelvivo.databasemode.TempInfo;
import com.pelvivo.devices.PatchStandIn;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.home.AddMedcineActivity;
import com.pelvivo.home.CreateAndUpdateUserActivity;
import com.pelvivo.home.HorizontalActivity;
import com.pelvivo.service.DownloadService;
import com.pelvivo.service.MyService;
import com.pelvivo.usercenter.RemindListActivity;
import com.pelvivo.utils.MD5Util;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.view.DialogTempDown;
import com.pelvivo.view.InstructionManualfDialog;
import com.pelvivo.view.MyLinechart;
import com.pelvivo.view.NeedleView;
import com.pelvivo.view.PrivacyPolicyDialog;
import com.pelvivo.view.TempChartView;
import com.pelvivo.view.WainTempDialog;
import com.pelvivo.view.chart.LineChartManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.pelvivo.login.Steps.await;
import static com.pelvivo.login.Steps.login;
import static com.pelvivo.login.Steps.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen and what it opens, as a parent uses them: logged in (backend stand-in) with Mia, whose
 * patch stand-in is bound and linked by MyService, and Ben. The app's classes read Robolectric's clock
 * (instrumentedPackages); the day starts at 2026-03-02 10:30:00.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.pelvivo"})
public class MainScreenTest {
    // TODAY is only the date part; setClock and reading append a time to it, and the asserted
    // doseTime values and the screenshot's file name are built from it.
    static final String EMAIL = "parent@example.com", PWD = "secret1", TODAY = "2026-03-02";
    Application app = RuntimeEnvironment.getApplication();
    MySharedPreferences prefs;
    PatchStandIn patch;
    // Ids returned by BackendStandIn.addPerson; Mia is added first, and the tests expect her as
    // the first page and the first row of every list.
    int mia, ben;
    // main, homeController and home are set only by openMain, so tests that skip it (the privacy
    // test) must not touch them.
    MainActivity main;
    ActivityController<Activity_0> homeController;
    Activity_0 home;
    // Filled by the create listener installed in setUp; ringing counts the players in it that are
    // in the STARTED state.
    List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The clock is set before the backend starts and before login, so every time the app reads
        // during setup already falls on TODAY.
        setClock("10:30:00");
        BackendStandIn.start(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Every media source reports a 1000 ms length and no preparation delay, so the app's alarm
        // sounds can be prepared and started under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        patch = new PatchStandIn("AA:BB:CC:DD:EE:FF");
        BackendStandIn.addAccount(EMAIL, MD5Util.md5(PWD));
        mia = BackendStandIn.addPerson(EMAIL, "Mia");
        ben = BackendStandIn.addPerson(EMAIL, "Ben");
        // The patch is registered for Mia with its MAC written without colons, "AA:BB:CC:DD:EE:FF"
        // becoming "AABBCCDDEEFF".
        BackendStandIn.addPatch(mia, patch.code, patch.mac.replace(":", ""));
        login(EMAIL, PWD);
        // The preferences are taken after login, so they hold the session that login stored.
        prefs = MySharedPreferences.getInstance(app);
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void tabsDrawerAndTheSelectedPerson() throws Exception {
        openMain();
        ViewPager pages = home.findViewById(R.id.vPager);
        // One page per person: Mia and Ben give two.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals("Mia", text(main, R.id.tv_user_main_title));

        RadioGroup tabs = main.findViewById(R.id.radiogroup);
        // Checking a radio button switches the tab host's tab; radio_1's tab carries the tag
        // "Date" and hosts Activity_1.
        tabs.check(R.id.radio_1);
        assertEquals("Date", main.getTabHost().getCurrentTabTag());
        assertEquals(Activity_1.class.getName(), tab().getComponent().getClassName());
        tabs.check(R.id.radio_3);
        assertEquals(Activity_3.class.getName(), tab().getComponent().getClassName());
        // The title bar with the person's name is hidden on radio_3's tab and shown again on Home.
        assertEquals(View.GONE, main.findViewById(R.id.r1_main_title).getVisibility());
        tabs.check(R.id.radio_0);
        assertEquals(Activity_0.class.getName(), tab().getComponent().getClassName());
        assertEquals(View.VISIBLE, main.findViewById(R.id.r1_main_title).getVisibility());

        // swiping to Ben's page: title, dots and avatar follow
        pages.setCurrentItem(1);
        // Lets the pager's page-change callbacks run, which update the title, dots and avatar.
        idle(100);
        assertEquals("Ben", text(main, R.id.tv_user_main_title));
        // With two people the second dot is black for the selected page, the first gray, and the
        // third dot is gone until a third person exists.
        assertEquals(R.drawable.gray_round, image(main, R.id.image_one));
        assertEquals(R.drawable.black_round, image(main, R.id.image_two));
        assertEquals(View.GONE, main.findViewById(R.id.image_three).getVisibility());
        assertEquals(R.drawable.icon_man_header, image(main, R.id.image_photo));

        // the drawer: each person, then "add new user"
        main.findViewById(R.id.image_photo).performClick();
        DrawerLayout drawer = main.findViewById(R.id.slidemenu);
        // 700 ms of looper time covers the drawer's opening slide.
        idle(700);
        drawer.computeScroll(); // the slide's last step, which a drawing pass runs
        idle(0);
        assertTrue(drawer.isDrawerOpen(main.findViewById(R.id.line_menu)));
        ListView people = main.findViewById(R.id.listview_user);
        // The last row offers "add new user" while fewer than three people exist.
        assertEquals(Arrays.asList("Mia", "Ben", app.getString(R.string.ech_add_new_user)), rows(people, R.id.tv_name));
        // Position 1 is Ben's row: it opens CreateAndUpdateUserActivity with ValueSelect 1 and
        // Ben's Person; position 2, the add row, sends ValueSelect 0.
        people.performItemClick(null, 1, 0);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateAndUpdateUserActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra(CreateAndUpdateUserActivity.ValueSelect, -1));
        assertEquals("Ben", ((Person) edit.getSerializableExtra(CreateAndUpdateUserActivity.VALUEPERSON)).getUserName());
        people.performItemClick(null, 2, 0);
        assertEquals(0, shadowOf(app).getNextStartedActivity().getIntExtra(CreateAndUpdateUserActivity.ValueSelect, -1));

        // a third person saved (the person screen announces it): three pages, no "add" row
        DataBaseUtil.getInstance(app).savePerson(new Person(null, 99, "Cleo", 0, "2020-01-01", "", "", 0, 0));
        // The broadcast makes Activity_0 read the people from the database again; Cleo's row is
        // saved first so the reload finds her.
        app.sendBroadcast(new Intent(Activity_0.UpdateAndCreate));
        idle(100);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(Arrays.asList("Mia", "Ben", "Cleo"), rows(people, R.id.tv_name));
        assertEquals(View.VISIBLE, main.findViewById(R.id.image_three).getVisibility());
    }

    @Test
    public void privacyAndInstructionShowOnce() {
        // openMain is not used here, so the privacy and self-start flags are unset and the first
        // launch shows both first-run dialogs.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        Dialog privacy = shown(PrivacyPolicyDialog.class), instruction = shown(InstructionManualfDialog.class);
        assertTrue(privacy.isShowing() && instruction.isShowing());
        privacy.findViewById(R.id.yes).performClick();
        instruction.findViewById(R.id.btn_mydialog_left).performClick();
        idle(100);
        // After reset getLatestDialog is null unless the second launch shows a dialog, so the null
        // check proves neither one shows again.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backGoesHomeAndExitStopsEverything() throws Exception {
        openMain();
        assertTrue(patch.isConnected());
        // Back does not finish the main screen; it starts the launcher's home intent and the
        // activity stays.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent launcher = shadowOf(app).getNextStartedActivity();
        assertTrue(Intent.ACTION_MAIN.equals(launcher.getAction()) && launcher.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());

        // EXIT ends with System.exit(0): refused here, so what comes before it can be checked
        System.setSecurityManager(new NoExit());
        try {
            app.sendBroadcast(new Intent(MainActivity.EXIT));
            idle(100);
            // Reached only if the EXIT broadcast never calls System.exit.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // Before the exit the app stops MyService, finishes the main screen and clears the
        // application's device list; the patch's link ends after the looper runs once more.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(((HBApplication) app).swDevicesList);
        idle(100);
        assertFalse(patch.isConnected());
    }

    @Test
    public void updateIsOfferedOnlyWhenTheServerHasANewerVersion() throws Exception {
        openMain();
        // Gives the version check time to finish off the main thread; with the server's version
        // not raised no offer appears.
        Thread.sleep(500);
        idle(100);
        assertNull(offer());

        // A version one above the installed one, read from the package info, is what makes the
        // server's build newer.
        BackendStandIn.setVersionCode(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode + 1);
        byte[] apk = new byte[5000];
        Arrays.fill(apk, (byte) 7);
        BackendStandIn.setApk(apk);
        // A fresh MainActivity, so the version check runs again against the new server data.
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> offer() != null);
        // The offer's right button starts DownloadService; lastStartedService drains the queue
        // because MyService and others were started before it.
        offer().findViewById(R.id.btn_mydialog_right).performClick();
        assertEquals(DownloadService.class.getName(), lastStartedService().getComponent().getClassName());
        // what DownloadService will fetch is the APK on the server
        try (java.io.InputStream in = new URL(prefs.getAPKUrl()).openStream()) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void todaysChartShowsTheReadingsAndTheAlarmLine() throws Exception {
        reading("09:03:00", "36.5");
        reading("09:09:00", "37.0");
        reading("08:00:00", "43.0");
        openMain();
        chart();
        patch.sendTemperature(36.9);
        chart();
        MyLinechart chart = home.findViewById(R.id.lineChart);
        ILineDataSet line = chart.getData().getDataSetByIndex(0);
        // One slot per three minutes gives 24 × 20 = 480 slots; a time maps to hour × 20 + minute
        // / 3, so 08:00 is 160, 09:03 is 181, 09:09 is 183 and 10:30 is 210.
        assertEquals(480, line.getEntryCount());
        assertEquals(42f, y(line, 160), 0.01);   // 08:00, over the top: capped
        assertEquals(36.5f, y(line, 181), 0.01); // 09:03
        assertEquals(36.5f, y(line, 182), 0.01); // a short gap holds the last value
        assertEquals(37.0f, y(line, 183), 0.01); // 09:09
        // Slot 190 is 09:30, with no reading stored near it, so it stays 0.
        assertEquals(0f, y(line, 190), 0.01);
        // The live value sent by the patch lands in the slot of the current clock time, 10:30.
        assertEquals(36.9f, y(line, 210), 0.01); // 10:30, live from the patch
        LimitLine alarm = chart.getAxisLeft().getLimitLines().get(0);
        // With no alarm threshold saved the limit line sits at 38.0 ℃.
        assertEquals(38.0f, alarm.getLimit(), 0.01);
        assertEquals("42℃", text(home, R.id.tv_one));
        assertEquals("32℃", text(home, R.id.tv_eleven));

        // °F chosen in the settings tab, which announces it
        prefs.saveMetric(1);
        prefs.saveWainTemp("100.4");
        app.sendBroadcast(new Intent(Activity_0.UPDATETEMPVIEW));
        chart();
        line = chart.getData().getDataSetByIndex(0);
        assertEquals(108f, y(line, 160), 0.01);
        assertEquals(97.7f, y(line, 181), 0.01);
        assertEquals(100.4f, chart.getAxisLeft().getLimitLines().get(0).getLimit(), 0.01);
        assertEquals("108℉", text(home, R.id.tv_one));
        assertEquals("88℉", text(home, R.id.tv_eleven));

        // the chart manager's own lines: points by position, a Y range set first kept, labels on a rising axis
        LineChart other = new LineChart(app);
        LineChartManager manager = new LineChartManager(other);
        // A Y range (maximum 1, minimum 0, five labels) is set before any data; drawing a line
        // afterwards must keep the maximum at 1 instead of fitting it to the data.
        manager.setYAxisData(1f, 0f, 5);
        manager.showOneLineChart(Arrays.asList(0.5f, 0.25f), "a", Color.BLACK);
        // Entries take their index as X, so the second value 0.25 sits at X 1.
        assertEquals(1f, other.getData().getDataSetByIndex(0).getEntryForIndex(1).getX(), 0);
        assertEquals(1f, other.getAxisLeft().mAxisMaximum, 0);
        manager.showMultiNormalLineChart(Arrays.asList(Arrays.asList(0.5f, 0.25f)), Arrays.asList("a"), Arrays.asList(Color.BLACK));
        assertEquals(1f, other.getData().getDataSetByIndex(0).getEntryForIndex(1).getX(), 0);
        // The label-list form of setYAxisData must still leave the axis maximum above its minimum.
        new LineChartManager(other).setYAxisData(Arrays.asList("a", "b"), 2);
        assertTrue(other.getAxisLeft().mAxisMaximum > other.getAxisLeft().mAxisMinimum);
    }

    @Test
    public void quickMenuRecordsACoolingAndOpensMedicineAndReminders() throws Exception {
        openMain();
        main.findViewById(R.id.btn_menu).performClick();
        PopupActivity menu = next(main, PopupActivity.class);
        // llayout01 is the cooling entry: it shows a DialogTempDown whose right button confirms
        // the record.
        menu.findViewById(R.id.llayout01).performClick();
        ((DialogTempDown) ShadowDialog.getLatestDialog()).getRighrButton().performClick();
        // The await ends once the saving request has answered and the "Saved" dialog has replaced
        // the confirmation.
        await(() -> app.getString(R.string.Saved).equals(text(ShadowDialog.getLatestDialog(), R.id.text_title)));
        Dialog saved = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.save_success), text(saved, R.id.text_content));
        JSONArray doses = BackendStandIn.account(EMAIL).getJSONArray("doses");
        assertEquals(1, doses.length());
        assertEquals(mia, doses.getJSONObject(0).getInt("userId"));
        // The cooling is stored on the server as type 1 for Mia, timed to the minute at the
        // clock's 10:30.
        assertEquals(1, doses.getJSONObject(0).getInt("type"));
        assertEquals(TODAY + " 10:30", doses.getJSONObject(0).getString("doseTime"));
        List<CoolingRecordInfo> local = DataBaseUtil.getInstance(app).getCoolingRecordInfoByUserID(mia);
        // The phone's copy carries the doseId the server gave, tying the local row to the server
        // record.
        assertEquals(doses.getJSONObject(0).getInt("doseId"), (int) local.get(0).getDoseId());
        saved.findViewById(R.id.btn_mydialog_left).performClick();
        assertTrue(menu.isFinishing());

        // back on the main screen: the record is on today's chart
        homeController.pause().resume();
        chart();
        MyLinechart chart = home.findViewById(R.id.lineChart);
        assertEquals(1, chart.getDoseRecords().size());
        assertEquals(TODAY + " 10:30", chart.getDoseRecords().get(0).getDoseTime());

        main.findViewById(R.id.btn_menu).performClick();
        menu = next(main, PopupActivity.class);
        menu.findViewById(R.id.llayout02).performClick();
        Intent medicine = shadowOf(app).getNextStartedActivity();
        assertEquals(AddMedcineActivity.class.getName(), medicine.getComponent().getClassName());
        // llayout02 opens AddMedcineActivity with CHECKNUM 2 and Mia's id under VALUE_TAG, and the
        // menu finishes itself.
        assertEquals(2, medicine.getIntExtra(PopupActivity.CHECKNUM, 0));
        assertEquals(mia, medicine.getIntExtra(MyService.VALUE_TAG, 0));
        assertTrue(menu.isFinishing());

        main.findViewById(R.id.btn_menu).performClick();
        menu = next(main, PopupActivity.class);
        menu.findViewById(R.id.llayout03).performClick();
        assertEquals(RemindListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // Native graphics make the saved picture a real PNG that ImageIO can read back.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotSavesTheChartAsAPicture() throws Exception {
        reading("09:03:00", "36.5");
        reading("10:00:00", "38.6");
        openMain();
        chart();
        main.findViewById(R.id.btn_menu).performClick();
        PopupActivity menu = next(main, PopupActivity.class);
        // llayout05 is the screenshot entry; the menu finishes at once and the picture is saved
        // after a delay, which idle(1100) covers.
        menu.findViewById(R.id.llayout05).performClick();
        assertTrue(menu.isFinishing());
        idle(1100);
        Dialog said = ShadowDialog.getLatestDialog();
        assertEquals("截图已经保存到相册", text(said, R.id.text_content));
        said.findViewById(R.id.btn_mydialog_left).performClick();
        // The picture is named after the selected person and the day, "Mia_2026-03-02.png", in the
        // public pictures folder.
        File picture = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),
                "Mia_" + TODAY + ".png");
        assertEquals(((View) home.findViewById(R.id.lineChart)).getWidth(), javax.imageio.ImageIO.read(picture).getWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void turningThePhoneOpensTheLandscapeChart() throws Exception {
        // Five readings three minutes apart from 09:03, one at midnight and one at 09:00, so
        // several hours have a highest value to label.
        for (String time : new String[]{"09:03:00", "09:06:00", "09:09:00", "09:12:00", "09:15:00"}) reading(time, "36.5");
        reading("00:00:00", "37.2");
        reading("09:00:00", "37.0");
        openMain();
        // Gravity along x means the phone is held sideways: the main screen starts
        // HorizontalActivity for the selected person.
        sensor(9.81f, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HorizontalActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(mia, started.getIntExtra(HorizontalActivity.USERID, 0));
        ActivityController<HorizontalActivity> turned = Robolectric.buildActivity(HorizontalActivity.class, started).setup();
        HorizontalActivity landscape = turned.get();
        sensor(9.81f, 0);
        // The same event on the landscape screen starts nothing more.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("42", text(landscape, R.id.tv_one));
        List<Float> values = chartValues(landscape.findViewById(R.id.chartview));
        assertEquals(36.5f, values.get(181), 0.01);
        // the readings show: at 09:09 (point 183 of 480) the white fill above the curve, the chart's colour below it
        View chart = landscape.findViewById(R.id.chartview), screen = landscape.getWindow().getDecorView();
        // The chart spreads its 480 slots over its width, so slot 183 (09:09) lies at 183 / 480 of
        // the width.
        int point = 183 * chart.getWidth() / 480;
        landscape.findViewById(R.id.h_list_view).scrollTo(point - 100, 0); // swiped to 09:00
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        int[] at = new int[2];
        chart.getLocationInWindow(at);
        // The chart is split into twelve bands, 42 at the first line, so a value v sits at (42 − v
        // + 1) / 12 of the height: 36.5 gives 6.5 / 12; the pixels half a band above and below it
        // are sampled.
        int x = at[0] + point, y = at[1] + (int) ((42 - 36.5f + 1) * chart.getHeight() / 12);
        assertEquals(Color.WHITE, shot.getPixel(x, y - chart.getHeight() / 24));
        assertTrue(shot.getPixel(x, y + chart.getHeight() / 24) != Color.WHITE);
        // the axis labels stand level with their values' lines: "42" at 1/12 of the chart's height, "36" at 7/12
        TextView top = landscape.findViewById(R.id.tv_one), low = landscape.findViewById(R.id.tv_seven);
        // By the same rule 36 lies at (42 − 36 + 1) / 12 = 7 / 12; the label centres may miss
        // their lines by 1/48 of the chart's height.
        assertEquals("36", low.getText().toString());
        int[] label = new int[2];
        top.getLocationInWindow(label);
        assertEquals(at[1] + chart.getHeight() / 12f, label[1] + top.getHeight() / 2f, chart.getHeight() / 48f);
        low.getLocationInWindow(label);
        assertEquals(at[1] + 7 * chart.getHeight() / 12f, label[1] + low.getHeight() / 2f, chart.getHeight() / 48f);
        patch.sendTemperature(38.5);
        idle(100);
        values = chartValues(landscape.findViewById(R.id.chartview));
        // The live reading 38.5 fills slot 210, the clock's 10:30.
        assertEquals(38.5f, values.get(210), 0.01);
        // each hour's highest reading is labelled, also one on the hour: 00:00 (point 0) and 09:00 (point 180)
        TempChartView view = landscape.findViewById(R.id.chartview);
        assertTrue(drawnTexts(view).containsAll(Arrays.asList("37.2℃", "37.0℃")));
        // a tapped point shows its time; a shorter day set after it draws without it, icons for all 24 hours
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 210.2f * view.getWidth() / 480, 10, 0));
        assertTrue(drawnTexts(view).contains("10:30"));
        // Only 200 values (up to 10:00) remain, so the selected slot 210 is past the end and its
        // time is not drawn.
        view.setTempValues(new ArrayList<>(values.subList(0, 200)));
        assertFalse(drawnTexts(view).contains("10:30"));
        // a needle dragged 10 px up in each of three moves follows the finger
        NeedleView needle = new NeedleView(app);
        new RelativeLayout(app).addView(needle, 100, 20);
        needle.setHeightAndLeftWidth(400, 300, 50);
        // The needle starts with its top at 390; three moves each 10 px up are expected to leave
        // it at 390 − 3 × 10 = 360.
        needle.layout(0, 390, 100, 410);
        needle.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 0; i < 3; i++) needle.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 0, 0));
        assertEquals(360, needle.getTop());

        sensor(0, 9.81f); // upright again
        assertTrue(landscape.isFinishing());
        SensorManager sm = app.getSystemService(SensorManager.class);
        // The listener count is taken before destroy so the drop by one shows the landscape screen
        // removed its own listener.
        int listening = shadowOf(sm).getListeners().size();
        turned.pause().stop().destroy();
        assertEquals(listening - 1, shadowOf(sm).getListeners().size());  // its orientation listener goes with it
    }

    @Test
    public void nightModeShowsEachLiveReadingAndAlarms() throws Exception {
        openMain();
        main.findViewById(R.id.night_mode).performClick();
        NightModeActivity night = next(main, NightModeActivity.class);
        // The night screen shows the clock's time; each person's row reads "--" until a live
        // reading arrives.
        assertEquals("10:30", text(night, R.id.textView1));
        ListView list = night.findViewById(R.id.monitorList);
        assertEquals(Arrays.asList("Mia", "Ben"), rows(list, R.id.textName));
        assertEquals(Arrays.asList("--", "--"), rows(list, R.id.textTemp));

        patch.sendTemperature(37.2);
        idle(100);
        assertEquals(Arrays.asList("37.2℃", "--"), rows(list, R.id.textTemp));
        patch.sendTemperature(38.5);
        idle(100);
        assertEquals(Arrays.asList("38.5℃", "--"), rows(list, R.id.textTemp));
        // 38.5 ℃ is over the default 38.0 ℃ threshold, so Mia's alarm dialog opens and a sound
        // plays.
        highAlarmRingsUntilKnown("38.5℃");
        // Acknowledging the alarm clears the high-temperature flag stored for slot 0, Mia's patch.
        assertFalse(MySharedPreferences.getInstance(app, 0).getHightTempWainFlag());

        // a reading of the patch in slot 1 comes before Mia's alarm: the alarm still shows Mia's reading
        MySharedPreferences.getInstance(app, 1).saveTemp("36.6");
        app.sendBroadcast(new Intent(MyService.ACTION_DEVICETEMP).putExtra(MyService.SELECT_TAG, 1));
        app.sendBroadcast(new Intent(MyService.High).putExtra(MyService.SELECT_TAG, 0));
        idle(100);
        assertEquals("38.5℃", text(ShadowDialog.getLatestDialog(), R.id.text_title));
    }

    @Test
    public void wifiBoardShowsTheServersReadingsAndAlarms() throws Exception {
        // A repeater on the account makes the repeater button open the Wi-Fi board.
        BackendStandIn.setRepeater(EMAIL, "A1B2C3D4E5F6");
        BackendStandIn.addTemperature(ben, TODAY + " 10:20:00", "38.9");
        openMain();
        // Mia's patch rang high a moment ago, not yet acknowledged
        patch.sendTemperature(38.5);
        idle(100);
        // Forgets the alarm dialog Mia's patch raised, so a null latest dialog later shows the
        // board raised none.
        ShadowDialog.reset();
        View repeater = home.findViewById(R.id.imageView2); // the home panel's repeater button
        repeater.performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(repeater.isEnabled()); // for the next visit
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MonitorActivity.class.getName(), open.getComponent().getClassName());
        MonitorActivity board = board(open);
        assertEquals("10:30", text(board, R.id.textView1));
        ListView list = board.findViewById(R.id.monitorList);
        assertEquals(Arrays.asList("Mia", "Ben"), rows(list, R.id.textName));
        // Mia's patch reading reached the app over Bluetooth, not the server, so her row shows "-
        // -"; Ben's row shows his 10:20 reading.
        assertEquals(Arrays.asList("- -", "38.9℃"), rows(list, R.id.textTemp));
        assertNull(ShadowDialog.getLatestDialog()); // Ben has no patch whose alarm is armed

        // 25 minutes on: Ben's reading is too old to show, Mia's is new and high
        setClock("10:55:00");
        BackendStandIn.addTemperature(mia, TODAY + " 10:50:00", "38.6");
        board = board(open);
        assertEquals(Arrays.asList("38.6℃", "- -"), rows(board.findViewById(R.id.monitorList), R.id.textTemp));
        highAlarmRingsUntilKnown("38.6℃");
    }

    @Test
    public void aHighReadingFromTheServerAlarmsWithItsValue() throws Exception {
        openMain();
        patch.sendTemperature(38.5); // its alarm is not acknowledged
        // The link is dropped after the alarm so the next high value has to come from the server.
        patch.dropLink();
        idle(100);
        BackendStandIn.addTemperature(mia, TODAY + " 10:29:00", "39.1"); // through the Wi-Fi repeater
        // the Home tab opened again: Mia's page asks the server a second on, as her patch is away
        home = Robolectric.buildActivity(Activity_0.class, tab()).setup().get();
        // The Home tab's polling asks the server about a second after opening; the sleep lets that
        // request go out.
        Thread.sleep(1200);
        await(() -> "39.1℃".equals(text(ShadowDialog.getLatestDialog(), R.id.text_title)));
    }

    @Test
    public void todaysHighestTurnsRedAtTheThresholdInFahrenheit() throws Exception {
        prefs.saveMetric(1);
        // 37.9 ℃ is 37.9 × 1.8 + 32 = 100.22 ℉, shown as "100.2℉", which reaches the 100.0 ℉
        // threshold and so is drawn red.
        prefs.saveWainTemp("100.0"); // 37.8℃
        reading("09:00:00", "37.9");
        openMain();
        TextView highest = home.findViewById(R.id.tv_highe);
        assertEquals("100.2℉", highest.getText().toString());
        assertEquals(Color.RED, highest.getCurrentTextColor());
    }

    @Test
    public void closedScreensLetGoOfTheirReceiversAndPolling() throws Exception {
        // The baseline is taken before any screen opens, so the final await proves the polling
        // timers that were started all ended.
        int timers = timerThreads();
        openMain();
        ActivityController<Activity_1> history = Robolectric.buildActivity(Activity_1.class).setup();
        ActivityController<NightModeActivity> night = Robolectric.buildActivity(NightModeActivity.class).setup();
        assertTrue(timerThreads() > timers); // each person's page polls the server
        assertEquals(1, receiversOf(NightModeActivity.class));
        homeController.pause().stop().destroy();
        history.pause().stop().destroy();
        night.pause().stop().destroy();
        for (Class<?> screen : new Class<?>[]{Activity_0.class, Fragment_one.class, Activity_1.class, NightModeActivity.class})
            assertEquals(screen.getSimpleName(), 0, receiversOf(screen));
        // Cancelled timer threads end on their own schedule, hence the wait instead of a direct
        // check.
        await(() -> timerThreads() == timers);
    }

    @Test
    public void aPushShowsItsAlertOnTheMainScreen() {
        openMain();
        ShadowDialog.reset();
        // An empty alert raises no dialog; a non-empty one shows its text in the dialog's content.
        push("");
        assertNull(ShadowDialog.getLatestDialog());
        push("Mia's patch: new firmware tonight");
        assertEquals("Mia's patch: new firmware tonight", text(ShadowDialog.getLatestDialog(), R.id.text_content));
    }

    // ---------------------------------------------------------------- steps

    /** The main screen (first-run dialogs answered before) and the service it starts. */
    void openMain() {
        // Both first-run answers are stored first so no privacy or self-start dialog covers the
        // main screen.
        prefs.savePrivacyPolicy(true);
        prefs.saveSelfstarting(true);
        // Cleared so the next started service is the MyService request MainActivity makes on
        // creation.
        shadowOf(app).clearStartedServices();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service is built from that intent and given one start command (flags 0, start id 1),
        // which binds and links the patch.
        Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // the Home tab, opened as Android hosts it (Robolectric's TabHost keeps the tabs' intents only)
        homeController = Robolectric.buildActivity(Activity_0.class, tab()).setup();
        home = homeController.get();
        // A second of looper time lets the patch link and Home's first reload settle.
        idle(1000);
        // Tests then see only the activities they start themselves.
        shadowOf(app).clearNextStartedActivities();
    }

    /** The phone's clock (the app's classes read it) at time of TODAY. */
    static void setClock(String time) throws Exception {
        // Robolectric's system clock is set to TODAY at time, parsed in the default time zone.
        SystemClock.setCurrentTimeMillis(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(TODAY + " " + time).getTime());
    }

    /** The Wi-Fi board, once it has the server's readings. */
    MonitorActivity board(Intent open) throws InterruptedException {
        MonitorActivity board = Robolectric.buildActivity(MonitorActivity.class, open).setup().get();
        // The list has no adapter until the server's readings arrive, so the board is returned
        // only after they have.
        await(() -> ((ListView) board.findViewById(R.id.monitorList)).getAdapter() != null);
        return board;
    }

    /** The intent of the tab the main screen shows. */
    Intent tab() {
        // The current tab's intent, read through the shadows of the tab host and its tab spec.
        return shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
    }

    /** The update offer shown, or null. */
    static Dialog offer() {
        // Dialogs are matched by their content text; text returns null for a dialog without that
        // view, which never equals the update message.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (RuntimeEnvironment.getApplication().getString(R.string.soft_update_info).equals(text(d, R.id.text_content))) return d;
        return null;
    }

    /** Refuses System.exit (not instrumented: Robolectric's hooks would call back into it). */
    @DoNotInstrument
    static class NoExit extends SecurityManager {
        /**
         * Every other permission passes, including the one needed to remove this manager in
         * finally.
         */
        @Override
        public void checkPermission(java.security.Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // The status goes into the message, which the back test asserts as "exit 0".
            throw new SecurityException("exit " + status);
        }
    }

    /** A reading of Mia's stored today, as MyService stores them. */
    void reading(String time, String celsius) {
        TempInfo t = new TempInfo();
        t.setUserId(mia);
        t.setTemTime(TODAY + " " + time);
        t.setTemData(celsius);
        // The raw value is set equal to the shown one, as both are given in Celsius.
        t.setRawData(celsius);
        t.setUpFlag(1);
        DataBaseUtil.getInstance(app).saveTempInfo(t);
    }

    /** Lets the home tab's delayed reload run to its end. */
    void chart() throws InterruptedException {
        // The first idle lets the delayed reload start its thread, the join waits for the chart
        // data, and the last idle delivers its results on the main thread.
        idle(1000);
        if (home.thread != null) home.thread.join();
        idle(200);
    }

    /** A notification as the push service hands it to the app's receiver (MyJpush). */
    void push(String alert) {
        // The intent carries the app's package name as category and the alert text as extra.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).addCategory(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_ALERT, alert));
        idle(100);
    }

    /** The phone held with gravity along its x (sideways) or y (upright) axis. */
    void sensor(float x, float y) {
        SensorManager sm = app.getSystemService(SensorManager.class);
        // Only x and y carry gravity; z is 0.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, 0}).build());
        idle(100);
    }

    /** Mia's high-temperature alarm shows the reading and rings until its "I know" is tapped. */
    void highAlarmRingsUntilKnown(String reading) {
        Dialog alarm = ShadowDialog.getLatestDialog();
        // The latest dialog must be the WainTempDialog, still showing, for Mia.
        assertTrue(alarm instanceof WainTempDialog && alarm.isShowing());
        assertEquals(reading, text(alarm, R.id.text_title));
        assertEquals(app.getString(R.string.temp_wain_content, "Mia"), text(alarm, R.id.text_content));
        // At least one sound plays while the alarm shows, and tapping the left button stops all of
        // them.
        assertTrue(ringing() > 0);
        alarm.findViewById(R.id.btn_mydialog_left).performClick();
        assertEquals(0, ringing());
    }

    /** How many receivers of screen's are registered. */
    int receiversOf(Class<?> screen) {
        int n = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.broadcastReceiver.getClass().getName().startsWith(screen.getName() + "$")) n++;
        return n;
    }

    /** How many polling timers (java.util.Timer threads) run. */
    static int timerThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Timer-")) n++;
        return n;
    }

    /** How many alarm sounds play. */
    int ringing() {
        int n = 0;
        for (MediaPlayer p : players) if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) n++;
        return n;
    }

    Intent lastStartedService() {
        Intent last = null;
        // Drains the started-service queue and returns its last entry, or null when nothing was
        // started.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) last = i;
        return last;
    }

    /** The texts a view draws. */
    static List<String> drawnTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A Canvas that records drawText(String, float, float, Paint) calls; the 1 × 1 bitmap is
        // enough because pixels are never read.
        view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @SuppressWarnings("unchecked")
    static List<Float> chartValues(TempChartView view) throws Exception {
        // Reads the private tempValues field through reflection and returns the list the view
        // holds.
        Field f = TempChartView.class.getDeclaredField("tempValues");
        f.setAccessible(true);
        return (List<Float>) f.get(view);
    }

    static float y(ILineDataSet line, int slot) {
        return line.getEntryForIndex(slot).getY();
    }

    /** The text of view id in each row a list shows. */
    static List<String> rows(ListView list, int id) {
        // Measuring and laying out at 800 × 1600 makes the list create its rows; only rows that
        // fit are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }

    static Dialog shown(Class<? extends Dialog> type) {
        // The first shown dialog of the given type; a missing one fails the test with its name.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d)) return d;
        throw new AssertionError("no " + type.getSimpleName());
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        // Returns null both for a null dialog and for one without that view, so callers can
        // compare against it directly.
        TextView v = d == null ? null : d.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    static int image(android.app.Activity a, int id) {
        ImageView v = a.findViewById(id);
        // The resource id the shown drawable was created from.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs what falls due; idle(0) runs only what
        // is due now.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
