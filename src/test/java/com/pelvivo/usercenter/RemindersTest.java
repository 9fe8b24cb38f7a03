/*
 * Drives reminders through the screens a user taps. setUp sets the clock, registers an account
 * with one person, stores two consent flags and logs in, which opens MainActivity and starts
 * MyService. openList reaches the reminder list through the main menu. openAdd opens
 * RemindSetActivity from it. fill enters a title, detail, time and day count through popup
 * pickers, and save confirms and brings the list back to the front. Assertions read the server
 * JSON through BackendStandIn, the phone's AlarmInfo table through DataBaseUtil, and the
 * ImageDialogs shown. Time moves only through setClock and idle, so each check sees a known clock.
 */
package com.pelvivo.usercenter;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelvivo.backend.BackendStandIn;
import com.pelvivo.databasemode.AlarmInfo;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.login.Steps;
import com.pelvivo.service.MyService;
import com.pelvivo.smartech.MainActivity;
import com.pelvivo.smartech.PopupActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MD5Util;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.view.ImageDialog;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Medicine reminders as a new user meets them: added on RemindSetActivity, listed, switched and
 * deleted on RemindListActivity against the backend stand-in, fired by MyService onto the main
 * screen. The app's classes read Robolectric's clock (instrumentedPackages), which the test moves;
 * the device's day starts at 2026-03-02 08:59:30.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.pelvivo"})
public class RemindersTest {
    static final String EMAIL = "carer@example.com", PWD = "secret1";
    Application app = RuntimeEnvironment.getApplication();
    // The main screen opened by the most recent logIn; openList starts from it.
    MainActivity main;
    // Kept across logIn calls, so a second login starts the same service again instead of creating
    // another one.
    ServiceController<MyService> service;

    @Before
    public void setUp() throws Exception {
        // The clock is set before login, 30 seconds before 09:00, so that idling 31 seconds later
        // crosses the 09:00 reminder.
        setClock("2026-03-02 08:59:30");
        BackendStandIn.start(app);
        BackendStandIn.addAccount(EMAIL, MD5Util.md5(PWD));
        BackendStandIn.addPerson(EMAIL, "Mia");
        // Both flags are stored before logIn, so MainActivity is created with them already set.
        MySharedPreferences.getInstance(app).savePrivacyPolicy(true);
        MySharedPreferences.getInstance(app).saveSelfstarting(true);
        logIn();
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void addedRemindersFireWithTheirDetailOnTheMainScreen() throws Exception {
        ActivityController<RemindListActivity> list = openList();
        RemindSetActivity set = openAdd(list);
        Steps.tap(set, R.string.lb_save);
        // Saving with an empty title only shows the name_null toast; the editor stays open and is
        // filled next.
        assertEquals(app.getString(R.string.name_null), Steps.toast());
        save(list, fill(set, "Vitamin D", "One tablet with water", 9, 0, 2));
        save(list, fill(openAdd(list), "Syrup", "", 9, 1, 1));
        assertEquals("Vitamin D", row(list, 0, R.id.tv_user));
        // Rows follow save order, so row 1 is the second reminder, with its 09:01 time.
        assertEquals("09:01", row(list, 1, R.id.tv_time));
        JSONArray server = reminders();
        assertEquals(2, server.length());
        // The server keeps the time as a zero-padded "HH:mm" string.
        assertEquals("09:00", server.getJSONObject(0).getString("alarmTime"));

        // From 08:59:30, 31 seconds passes 09:00, so the first reminder fires and its dialog shows
        // its detail text.
        idle(Duration.ofSeconds(31));
        assertEquals("One tablet with water", reminderShown());
        idle(Duration.ofSeconds(60));
        // Another 60 seconds passes 09:01. The second reminder has an empty detail, so its dialog
        // shows the please_edt_medicine text instead.
        assertEquals(app.getString(R.string.please_edt_medicine), reminderShown());
        // Vitamin D for 2 days: again the next morning, not the day after
        setClock("2026-03-03 08:59:50");
        // 80 seconds from 08:59:50 crosses both 09:00 and 09:01. Only the 2-day reminder fires
        // again, which brings the total to 3. The 1-day one does not fire.
        idle(Duration.ofSeconds(80));
        assertEquals(3, remindersShown().size());
        assertEquals("One tablet with water", reminderShown());
        setClock("2026-03-04 08:59:50");
        idle(Duration.ofSeconds(80));
        // On the third day neither reminder fires, so the count stays at 3.
        assertEquals(3, remindersShown().size());
    }

    @Test
    public void switchedOffAndDeletedRemindersStopAndTheServerKeepsThem() throws Exception {
        ActivityController<RemindListActivity> list = openList();
        save(list, fill(openAdd(list), "Vitamin D", "One tablet", 9, 0, 3));
        save(list, fill(openAdd(list), "Syrup", "5 ml", 9, 1, 1));

        rowView(list, 0, R.id.tb_select).performClick();
        // Both the server and the phone's table are polled, because the switch is saved
        // asynchronously. After this one switch, the server holds 2 days for a reminder saved with
        // 3.
        Steps.await(() -> reminder(0).optInt("alarmStatus") == 1 && storedStatus() == 1);
        assertEquals(2, reminder(0).getInt("alarmDays"));
        rowView(list, 1, R.id.ib_delete).performClick();
        assertEquals(app.getString(R.string.delete_remind), Steps.dialog());
        // The right-hand button of the delete dialog confirms the deletion.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mydialog_right).performClick();
        ListView rows = list.get().findViewById(R.id.listview);
        // The row disappears only after the server answers, so the adapter count is polled.
        Steps.await(() -> rows.getAdapter().getCount() == 1);
        assertEquals(1, reminders().length());
        assertEquals(1, DataBaseUtil.getInstance(app).loadAllAlarmInfo().size());

        // Three minutes from just before 09:00 pass both reminder times, yet no reminder dialog
        // appears.
        idle(Duration.ofMinutes(3));
        assertTrue(remindersShown().isEmpty());

        // on a new phone: logging in clears the table, the list comes from the server
        logIn();
        // The second logIn reuses the same service; the list is then rebuilt from the server.
        list = openList();
        assertEquals("Vitamin D", row(list, 0, R.id.tv_user));
        // After re-login, the row's switch reads unchecked, while the table holds status 1 and the
        // 3 days chosen in fill.
        assertEquals("false", row(list, 0, R.id.tb_select));
        AlarmInfo stored = DataBaseUtil.getInstance(app).loadAllAlarmInfo().get(0);
        assertEquals(3, stored.getAlarmDays());
        assertEquals(1, stored.getAlarmStatus());
    }

    @Test
    public void editingChangesTheReminderAndKeepsItsDaysAndSwitch() throws Exception {
        ActivityController<RemindListActivity> list = openList();
        save(list, fill(openAdd(list), "Vitamin D", "One tablet", 9, 0, 3));
        rowView(list, 0, R.id.tb_select).performClick();
        Steps.await(() -> reminder(0).optInt("alarmStatus") == 1 && storedStatus() == 1);

        ((ListView) list.get().findViewById(R.id.listview)).performItemClick(rowView(list, 0, R.id.tv_user), 0, 0);
        // The list is paused and stopped because the editor comes on top of it.
        list.pause().stop();
        RemindSetActivity edit = Steps.next(list.get(), RemindSetActivity.class);
        // A short idle lets the editor fill its fields from the chosen reminder.
        idle(Duration.ofMillis(20));
        assertEquals("Vitamin D", ((TextView) edit.findViewById(R.id.edt_name)).getText().toString());
        assertEquals("3", ((TextView) edit.findViewById(R.id.tv_alarm_times)).getText().toString());
        assertEquals("09:00", ((TextView) edit.findViewById(R.id.tv_time)).getText().toString());
        // btn_remove is tapped before fill adds the 09:30 time, after which the server's alarmTime
        // reads 09:30.
        edit.findViewById(R.id.btn_remove).performClick();
        save(list, fill(edit, "Vitamin D", "Two tablets", 9, 30, 3));
        JSONObject server = reminder(0);
        assertEquals("09:30", server.getString("alarmTime"));
        assertEquals("Two tablets", server.getString("alarmDetail"));
        assertEquals(2, server.getInt("alarmDays"));
        assertEquals(1, server.getInt("alarmStatus"));
        // After the edit, the server keeps status 1 while the row's switch shows unchecked.
        assertEquals("false", row(list, 0, R.id.tb_select));

        rowView(list, 0, R.id.tb_select).performClick();
        // A second tap sets status 0 on both the server and the table, and the server's day count
        // stays at 2.
        Steps.await(() -> reminder(0).optInt("alarmStatus") == 0 && storedStatus() == 0);
        assertEquals(2, reminder(0).getInt("alarmDays"));
        // The clock is set 10 seconds before 09:30, so 20 seconds later exactly one reminder has
        // fired, showing the edited detail.
        setClock("2026-03-02 09:29:50");
        idle(Duration.ofSeconds(20));
        assertEquals(1, remindersShown().size());
        assertEquals("Two tablets", reminderShown());
    }

    // ---------------------------------------------------------------- steps

    /** Logs in; the main screen it opens starts MyService (created once, as Android does). */
    void logIn() throws Exception {
        // Steps.next builds the activity that the login screen started.
        main = Steps.next(Steps.login(EMAIL, PWD), MainActivity.class);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        // The service is created on the first call only; later calls just deliver another start
        // command.
        if (service == null) service = Robolectric.buildService(MyService.class, started).create();
        service.withIntent(started).startCommand(0, 1);
        // Idling for zero time runs only the tasks that are already due.
        idle(Duration.ZERO);
    }

    /** The main screen's menu, then "reminders"; returns once the list has synced with the server. */
    ActivityController<RemindListActivity> openList() throws Exception {
        main.findViewById(R.id.btn_menu).performClick();
        PopupActivity menu = Steps.next(main, PopupActivity.class);
        // llayout03 is the reminder entry of the popup menu.
        menu.findViewById(R.id.llayout03).performClick();
        assertEquals(RemindListActivity.class.getName(), Steps.started(menu));
        ActivityController<RemindListActivity> list = Robolectric.buildActivity(RemindListActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup();
        // The latest dialog right after setup is the list's progress dialog. Once it closes, the
        // list has synced with the server.
        Dialog progress = ShadowDialog.getLatestDialog();
        Steps.await(() -> !progress.isShowing());
        return list;
    }

    RemindSetActivity openAdd(ActivityController<RemindListActivity> list) {
        Steps.tap(list.get(), R.string.lb_add);
        // The list is paused and stopped because RemindSetActivity comes on top of it.
        list.pause().stop();
        return Steps.next(list.get(), RemindSetActivity.class);
    }

    /** Types the title and detail, adds one time with the time picker and picks the number of days. */
    static RemindSetActivity fill(RemindSetActivity set, String title, String detail, int hour, int minute, int days) {
        Steps.type(set, R.id.edt_name, title);
        Steps.type(set, R.id.edt_msg, detail);
        set.findViewById(R.id.btn_add).performClick();
        // btn_add opens the time picker as a popup window, which is read here as the latest one.
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        UserCentreTest.scroll(picker.findViewById(R.id.numberPicker_setting_hours), hour);
        UserCentreTest.scroll(picker.findViewById(R.id.numberPicker_setting_mins), minute);
        picker.findViewById(R.id.btn_setting_selecttime_ok).performClick();
        UserCentreTest.click(set, set.getString(R.string.lb_alarm_days));
        picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The picker's value sits one below the day count: 2 days means scrolling to 1, and the
        // assertion below reads "2".
        UserCentreTest.scroll(picker.findViewById(R.id.numberPicker_setting_times), days - 1);
        picker.findViewById(R.id.btn_setting_selectalarmtimes_ok).performClick();
        assertEquals("" + days, ((TextView) set.findViewById(R.id.tv_alarm_times)).getText().toString());
        return set;
    }

    /** Saves, confirms the "saved" dialog and comes back to the list. */
    void save(ActivityController<RemindListActivity> list, RemindSetActivity set) throws Exception {
        Steps.tap(set, R.string.lb_save);
        Steps.await(() -> app.getString(R.string.save_success).equals(Steps.dialog()));
        // The left button dismisses the saved dialog, after which the editor must be finishing.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mydialog_left).performClick();
        assertTrue(set.isFinishing());
        // The list returns to the front, and the idle lets it reload its rows.
        list.restart().start().resume();
        idle(Duration.ZERO);
    }

    /** The switch of the first reminder as the phone's table holds it once the server has answered. */
    int storedStatus() {
        // get(0) throws if the table is empty, which fails the await that polls it.
        return DataBaseUtil.getInstance(app).loadAllAlarmInfo().get(0).getAlarmStatus();
    }

    static View rowView(ActivityController<RemindListActivity> list, int position, int id) {
        // The idle lets the ListView lay out its rows. getChildAt counts only the rows laid out,
        // so position must be on screen.
        idle(Duration.ofMillis(20));
        return ((ListView) list.get().findViewById(R.id.listview)).getChildAt(position).findViewById(id);
    }

    /** A row's text, or its switch as "true"/"false". */
    static String row(ActivityController<RemindListActivity> list, int position, int id) {
        View v = rowView(list, position, id);
        // ToggleButton extends TextView, so it is checked first; otherwise its label text would be
        // returned instead of its state.
        return v instanceof ToggleButton ? "" + ((ToggleButton) v).isChecked() : ((TextView) v).getText().toString();
    }

    static JSONArray reminders() {
        try {
            return BackendStandIn.account(EMAIL).getJSONArray("reminders");
        } catch (Exception e) {
            // JSON errors are rethrown unchecked, so these helpers can be called inside await
            // lambdas.
            throw new AssertionError(e);
        }
    }

    static JSONObject reminder(int i) {
        // optJSONObject returns null for an index past the end, not an exception.
        return reminders().optJSONObject(i);
    }

    static List<Dialog> remindersShown() {
        // getShownDialogs keeps dismissed dialogs too, so this list counts every reminder fired so
        // far.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ImageDialog).collect(Collectors.toList());
    }

    /** The text of the reminder dialog showing on the main screen, or null. */
    static String reminderShown() {
        List<Dialog> shown = remindersShown();
        // The newest reminder dialog is taken; null is returned if it has since been dismissed.
        Dialog d = shown.isEmpty() ? null : shown.get(shown.size() - 1);
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.text_content)).getText().toString();
    }

    static void setClock(String time) throws Exception {
        // The time is parsed in the default time zone. The app's classes read this clock through
        // instrumentedPackages.
        SystemClock.setCurrentTimeMillis(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime());
        idle(Duration.ZERO);
    }

    static void idle(Duration d) {
        // idleFor advances the main looper's clock by d and runs every task due within that span.
        shadowOf(getMainLooper()).idleFor(d);
    }
}
