package com.pelvivo.smartech;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelvivo.backend.BackendStandIn;
import com.pelvivo.databasemode.CoolingRecordInfo;
import com.pelvivo.databasemode.DrugsInfo;
import com.pelvivo.databasemode.SymptomInfo;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.home.AddMedcineActivity;
import com.pelvivo.home.EditMedcineActivity;
import com.pelvivo.service.MyService;
import com.pelvivo.utils.MD5Util;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.MyLinechart;
import com.selletix.customviews.SlideListView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.os.Looper.getMainLooper;
import static com.pelvivo.login.Steps.await;
import static com.pelvivo.login.Steps.dialog;
import static com.pelvivo.login.Steps.get;
import static com.pelvivo.login.Steps.login;
import static com.pelvivo.login.Steps.next;
import static com.pelvivo.login.Steps.tap;
import static com.pelvivo.login.Steps.toast;
import static com.pelvivo.login.Steps.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * History and records as a new user meets them: a medicine record (symptoms, drugs, photo) and a
 * cooling recorded from the quick menu, the Date tab's calendar and the day's record list.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * BackendStandIn keeps the MD5 of PWD while login is handed PWD itself, so the two constants
     * must change together.
     */
    static final String EMAIL = "mum@example.com", PWD = "secret1";
    Application app = RuntimeEnvironment.getApplication();
    DataBaseUtil db = DataBaseUtil.getInstance(app);
    /**
     * Mia's id as BackendStandIn hands it out; the same number keys her rows in the phone's
     * database.
     */
    int mia;

    @Before
    public void setUp() throws Exception {
        // Started for each test and stopped in tearDown, so no test sees another's server records.
        BackendStandIn.start(app);
        BackendStandIn.addAccount(EMAIL, MD5Util.md5(PWD));
        mia = BackendStandIn.addPerson(EMAIL, "Mia");
        login(EMAIL, PWD);
        // Cleared after login, so counts such as local.size() see only the records this test
        // makes.
        db.deleteAllCoolingRecordInfo();
        db.deleteAllTempInfo();
        db.deleteAllSymptomInfo();
        db.deleteAllDrugsInfo();
        // the symptom chips and common drugs the screens offer (nothing in the app fills these tables)
        db.saveSymptomInfo(new SymptomInfo(null, "Fever"));
        db.saveSymptomInfo(new SymptomInfo(null, "Cough"));
        db.saveDrugsInfo(new DrugsInfo(null, "Ibuprofen"));
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void medicineIsRecordedWithSymptomsDrugsAndPhoto() throws Exception {
        AddMedcineActivity add = openAddMedicine();
        chip(add, "Fever").performClick();
        // The typed symptom follows the chosen chip: the saved record reads "Fever;Rash".
        type(add, R.id.edt_symptom, "Rash");

        tap(add, R.string.lb_edit_drugs);
        EditMedcineActivity drugs = next(add, EditMedcineActivity.class);
        chip(drugs, "Ibuprofen").performClick();                 // Ibuprofen:2:grain
        type(drugs, R.id.edt_name, "Syrup");
        drugs.findViewById(R.id.image_more).performClick();       // 3
        drugs.findViewById(R.id.relate_mode).performClick();
        // Wheel value 1 is the unit the saved record shows as R.string.ml.
        pick(R.id.numberPicker_setting_times, 1, R.id.btn_setting_selectalarmtimes_ok); // ml
        // Syrup, then Drops, go under Ibuprofen in the order added, which the row indexes below
        // rely on.
        tap(drugs, R.string.lb_add);
        type(drugs, R.id.edt_name, "Drops");
        tap(drugs, R.string.lb_add);
        ListView list = drugs.findViewById(R.id.listview);
        // The list has no child rows until laid out, so getChildAt needs this first.
        layout(drugs);
        list.getChildAt(0).findViewById(R.id.image_more).performClick();  // Ibuprofen 3
        list.getChildAt(2).findViewById(R.id.ib_delete).performClick();   // Drops removed
        tap(drugs, R.string.lb_save);
        // Lets the drugs screen's broadcast reach AddMedcineActivity's receiver before its list is
        // read.
        shadowOf(getMainLooper()).idle();
        assertTrue(drugs.isFinishing());
        layout(add);
        ListView chosen = add.findViewById(R.id.listview);
        // Ibuprofen and Syrup are left once Drops is deleted.
        assertEquals(2, chosen.getAdapter().getCount());
        assertEquals("Syrup", ((TextView) chosen.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        // Kept so that, once the screen is destroyed, its receiver can be shown to be gone.
        Intent sent = shadowOf(app).getBroadcastIntents().stream().filter(i -> AddMedcineActivity.ACTION_RESULTINFO.equals(i.getAction())).findFirst().get();
        assertEquals(app.getPackageName(), sent.getPackage());  // the list stays inside the app

        // a date after today is refused
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Read before the refused pick, to show the button keeps today.
        String today = ((TextView) add.findViewById(R.id.btn_ymd)).getText().toString();
        add.findViewById(R.id.btn_ymd).performClick();
        // The latest popup is the date picker the tap just opened.
        View picker = shadowOf(app).getLatestPopupWindow().getContentView();
        ((DatePicker) picker.findViewById(R.id.date_pick)).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
        picker.findViewById(R.id.btn_setting_selecttime_ok).performClick();
        assertEquals(app.getString(R.string.date_to_big), toast());
        assertEquals(today, ((TextView) add.findViewById(R.id.btn_ymd)).getText().toString());

        // Returns the cropped bytes, which the server must hold in place of the picked picture.
        byte[] photo = pickPhoto(add);
        tap(add, R.string.lb_save);
        // The save goes over the network, so the test waits for its success dialog.
        await(() -> app.getString(R.string.save_success).equals(dialog()));

        // This test's only record, so index 0.
        JSONObject dose = BackendStandIn.account(EMAIL).getJSONArray("doses").getJSONObject(0);
        // Type 0 is a medicine record; a cooling saves as type 1.
        assertEquals(0, dose.getInt("type"));
        assertEquals("Fever;Rash", dose.getString("symptom"));
        // Each drug is "name:count:unit", joined by ';', with units from string resources, e.g.
        // "Ibuprofen:3:<grain>;Syrup:3:<ml>".
        assertEquals("Ibuprofen:3:" + app.getString(R.string.grain) + ";Syrup:3:" + app.getString(R.string.ml), dose.getString("drugsName"));
        // The server's time begins with the date btn_ymd showed.
        assertTrue(dose.getString("doseTime").startsWith(today));
        // notePic is a URL; get fetches what the server stored there.
        assertArrayEquals(photo, get(dose.getString("notePic")));
        List<CoolingRecordInfo> local = db.getCoolingRecordInfoByUserID(mia);
        assertEquals(1, local.size());
        assertEquals(dose.getString("drugsName"), local.get(0).getDrugsName());
        assertEquals(dose.getString("notePic"), local.get(0).getNotePic());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mydialog_left).performClick();
        assertTrue(add.isFinishing());
        // Finishing alone does not run onDestroy here, so it is called directly.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(add);  // its receiver goes with it
        assertTrue(shadowOf(app).getReceiversForIntent(sent).isEmpty());
    }

    @Test
    public void todaysListShowsTheRecordsWhichAreEditedAndDeleted() throws Exception {
        recordCooling();  // first: the medicine row opened below sits under the cooling removed at the end
        // A null date keeps the screen's own time, now.
        recordMedicine(null);
        ActivityController<Activity_1> tab = Robolectric.buildActivity(Activity_1.class).setup();
        Activity_1 a = tab.get();
        SlideListView list = a.findViewById(R.id.listview_history);
        // The rows come from the server asynchronously.
        await(() -> list.getAdapter().getCount() == 2);
        String today = Util.formatTimeYMD(System.currentTimeMillis());
        assertEquals(today, text(a, R.id.tv_date));
        await(() -> marks(a, "icon_jiangwen").equals(Arrays.asList(day(today))));
        JSONArray doses = BackendStandIn.account(EMAIL).getJSONArray("doses");
        View medicine = row(a, R.string.med_edt_time), cooling = row(a, R.string.cool_down_time);
        // The row joins name, count and unit with no separator: "Ibuprofen" + "2" + grain.
        assertEquals("Ibuprofen2" + app.getString(R.string.grain), text(medicine, R.id.tv_top_med));
        // The cooling was recorded first, so it is the server's first dose.
        assertEquals(doses.getJSONObject(0).getString("doseTime"), text(cooling, R.id.tv_time));

        // the medicine opens for editing, filled in; a second symptom is added
        medicine.findViewById(R.id.image_edit).performClick();
        AddMedcineActivity edit = next(a, AddMedcineActivity.class);
        layout(edit);
        assertEquals("Ibuprofen", text(edit.findViewById(R.id.listview), R.id.tv_name));
        // recordMedicine left a dialog up; keeping it makes the wait below need a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        chip(edit, "Cough").performClick();
        tap(edit, R.string.lb_save);
        await(() -> ShadowDialog.getLatestDialog() != before && app.getString(R.string.save_success).equals(dialog()));
        // Chip order gives "Fever;Cough"; the medicine is the server's second dose.
        assertEquals("Fever;Cough", BackendStandIn.account(EMAIL).getJSONArray("doses").getJSONObject(1).getString("symptom"));
        tab.pause().resume();  // back on the tab: today is fetched again, its rows replaced
        // Index 1 of the phone's rows is the medicine.
        await(() -> "Fever;Cough".equals(db.getCoolingRecordInfoByUserID(mia).get(1).getSymptom()));
        // Two rows: the refetch replaced the day's rows, it did not add to them.
        assertEquals(2, db.getCoolingRecordInfoByUserID(mia).size());
        await(() -> !a.progressDialog.isShowing() && list.getAdapter().getCount() == 2);  // the refetched rows are in the list
        row(a, R.string.med_edt_time).findViewById(R.id.image_up_down).performClick();  // opened: its symptoms
        GridView symptoms = row(a, R.string.med_edt_time).findViewById(R.id.gridview_top);
        // Child 1 of the grid is the second symptom.
        assertEquals("Cough", text(symptoms.getChildAt(1), R.id.btn_drugs));

        // the cooling's time is moved a minute
        cooling = row(a, R.string.cool_down_time);
        // tv_time is "yyyy-MM-dd HH:mm", so characters 14-15 are the minutes.
        String time = text(cooling, R.id.tv_time);
        // Wraps at 60 without carrying into the hour: "10:59" gives minute 0 and moved "10:00";
        // only the minute wheel is turned, so the hour stays.
        int minute = (Integer.parseInt(time.substring(14, 16)) + 1) % 60;
        String moved = time.substring(0, 14) + Util.twoDigits(minute);
        cooling.findViewById(R.id.image_edit).performClick();
        pick(R.id.numberPicker_setting_mins, minute, R.id.btn_setting_selecttime_ok);
        // A cooling's edit reports success by toast, not by dialog.
        await(() -> app.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(moved, BackendStandIn.account(EMAIL).getJSONArray("doses").getJSONObject(0).getString("doseTime"));
        assertEquals(moved, text(row(a, R.string.cool_down_time), R.id.tv_time));

        // slid left, the cooling's row shows its delete button, which removes it
        cooling = row(a, R.string.cool_down_time);
        slideLeft(list, cooling);
        // Slid fully open, the row is scrolled left by 90 dp, the width of its delete button.
        assertEquals(dp(a, 90), cooling.getScrollX());
        // The centre of the revealed 90 dp strip, 45 dp in from the list's right edge.
        tapAt(list, list.getWidth() - dp(a, 45), cooling.getTop() + cooling.getHeight() / 2);
        await(() -> app.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
        doses = BackendStandIn.account(EMAIL).getJSONArray("doses");
        assertEquals(1, doses.length());
        // The medicine (type 0) is what remains.
        assertEquals(0, doses.getJSONObject(0).getInt("type"));
        assertEquals(1, db.getCoolingRecordInfoByUserID(mia).size());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, row(a, R.string.med_edt_time).findViewById(R.id.line_history_down).getVisibility());  // still open
    }

    @Test
    public void calendarMovesByMonthMarksDaysAndShowsEachDay() throws Exception {
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        // Formatted before the day is changed; day 15 exists in every month, so setting it keeps
        // lastMonth's month.
        String lastMonth = new SimpleDateFormat("yyyy-MM").format(last.getTime());
        String today = Util.formatTimeYMD(System.currentTimeMillis());
        last.set(Calendar.DATE, 15);
        recordMedicine(last);
        // readings the Wi-Fi repeater uploaded: one on the 20th of last month, one today
        BackendStandIn.addTemperature(mia, lastMonth + "-20 10:00:00", "38.2");
        BackendStandIn.addTemperature(mia, today + " 09:00:00", "37.0");
        ActivityController<Activity_1> tab = Robolectric.buildActivity(Activity_1.class).setup();
        Activity_1 a = tab.get();
        SlideListView list = a.findViewById(R.id.listview_history);
        // Waits until no dialog shows, so no day request is still out when the pager moves.
        await(() -> marks(a, "icon_celiang").equals(Arrays.asList(day(today))) && noDialogShows());

        // swiped back a month: its first day, its marks
        ViewPager pager = a.findViewById(R.id.vp_calendar);
        // One page back is the month before.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        // A new month selects its first day.
        assertEquals(lastMonth + "-01", text(a, R.id.tv_date));
        // Medicine on the 15th, the reading on the 20th.
        await(() -> marks(a, "icon_jiangwen").equals(Arrays.asList(15)) && marks(a, "icon_celiang").equals(Arrays.asList(20)) && noDialogShows());

        // a tapped day shows its chart and records, from the server the first time
        tapDay(a, 20);
        assertEquals(lastMonth + "-20", text(a, R.id.tv_date));
        // Slot 200 × 3 minutes = 600 minutes, 10:00.
        await(() -> chartAt(a, 200) == 38.2f);   // 10:00
        tapDay(a, 15);
        await(() -> list.getAdapter().getCount() == 1 && noDialogShows());  // the row is the phone's copy at once; the requests are still out
        View past = row(a, R.string.med_edt_time);
        assertEquals("Ibuprofen2" + app.getString(R.string.grain), text(past, R.id.tv_top_med));
        assertEquals(1, db.getCoolingRecordInfoByUserID(mia).size());  // the day's row replaced, not doubled
        assertEquals(View.INVISIBLE, past.findViewById(R.id.image_edit).getVisibility());  // a past record stays as it is
        assertEquals("Can't Remove!", text(past, R.id.btn_delete));

        // and back: this month from its first day, then today
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        // This month's first day is today's "yyyy-MM" plus "-01".
        assertEquals(today.substring(0, 7) + "-01", text(a, R.id.tv_date));
        // The medicine lies in last month, so this month has no such mark.
        await(() -> marks(a, "icon_celiang").equals(Arrays.asList(day(today))) && marks(a, "icon_jiangwen").isEmpty() && noDialogShows());
        tap(a, R.string.la_today);
        assertEquals(today, text(a, R.id.tv_date));
        await(HistoryTest::noDialogShows);

        // shrunk to the selected week and expanded again
        ImageView fold = a.findViewById(R.id.image_up_down);
        a.findViewById(R.id.image_up_down).performClick();
        // One second lets the fold animation finish before the drawable and margins are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.icon_up_down, shadowOf(fold.getDrawable()).getCreatedFromResId());
        // Cells are square (width / 7), so a week shown hides five rows: a 700 px wide calendar
        // gives -500. The 7 px allows for rounding.
        assertEquals(-5 * a.calendarview.getWidth() / 7, margins(a), 7);
        a.findViewById(R.id.image_up_down).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.icon_up_top, shadowOf(fold.getDrawable()).getCreatedFromResId());
        assertEquals(0, margins(a), 0);

        // a past day seen before comes from the phone's database: a reading uploaded late is not fetched
        BackendStandIn.addTemperature(mia, lastMonth + "-20 10:30:00", "39.0");
        // The 20th was seen before, so it now comes from the phone's database.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        chartThreadsDone(a); // the 1st's charts, drawn off the main thread, are done before the 20th is tapped
        tapDay(a, 20);
        await(() -> chartAt(a, 200) == 38.2f && noDialogShows());
        // Time enough for a request, had one gone out, to answer.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        // Slot 210 is 10:30, where the late 39.0 would be; it stays 0 because it was never
        // fetched.
        assertEquals(0f, chartAt(a, 210), 0);
        tapDay(a, 15);
        // Still one row: the 15th's record is not doubled.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void dateTabBearsABadReadingARefusalAndNobodySaved() throws Exception {
        // the server holds a reading with no value beside a good one: the chart is still drawn
        String today = Util.formatTimeYMD(System.currentTimeMillis());
        BackendStandIn.addTemperature(mia, today + " 09:00:00", "");
        BackendStandIn.addTemperature(mia, today + " 10:00:00", "37.0");
        Activity_1 a = Robolectric.buildActivity(Activity_1.class).setup().get();
        await(() -> chartAt(a, 200) == 37.0f && noDialogShows());

        // the session has ended meanwhile: the day's request is refused, and its wait ends
        MySharedPreferences.getInstance(app).saveToken("expired");
        tapDay(a, 1);
        // A refused request must still close its progress dialog.
        await(HistoryTest::noDialogShows);

        // nobody saved yet: a day can still be chosen
        db.deleteAllPerson();
        Activity_1 empty = Robolectric.buildActivity(Activity_1.class).setup().get();
        tapDay(empty, 1);
        // substring(0, 8) is "yyyy-MM-"; the tap still moves tv_date to the 1st.
        assertEquals(today.substring(0, 8) + "01", text(empty, R.id.tv_date));
    }

    // ---------------------------------------------------------------- helpers

    /** The quick menu's "medicine" entry, as the main screen opens it for Mia. */
    AddMedcineActivity openAddMedicine() {
        // The quick menu acts for the user id it is started with.
        PopupActivity menu = Robolectric.buildActivity(PopupActivity.class,
                new Intent(app, PopupActivity.class).putExtra(MyService.USERID_TAG, mia)).setup().get();
        menu.findViewById(R.id.llayout02).performClick();
        return next(menu, AddMedcineActivity.class);
    }

    /** Records a medicine (symptom Fever, two Ibuprofen) for Mia, dated date or now. */
    void recordMedicine(Calendar date) throws Exception {
        AddMedcineActivity add = openAddMedicine();
        chip(add, "Fever").performClick();
        tap(add, R.string.lb_edit_drugs);
        EditMedcineActivity drugs = next(add, EditMedcineActivity.class);
        chip(drugs, "Ibuprofen").performClick();
        tap(drugs, R.string.lb_save);
        shadowOf(getMainLooper()).idle();
        if (date != null) {
            add.findViewById(R.id.btn_ymd).performClick();
            View picker = shadowOf(app).getLatestPopupWindow().getContentView();
            ((DatePicker) picker.findViewById(R.id.date_pick)).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
            picker.findViewById(R.id.btn_setting_selecttime_ok).performClick();
        }
        Dialog before = ShadowDialog.getLatestDialog();
        tap(add, R.string.lb_save);
        await(() -> ShadowDialog.getLatestDialog() != before && app.getString(R.string.save_success).equals(dialog()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mydialog_left).performClick();
    }

    /** The quick menu's cooling entry, confirmed. */
    void recordCooling() throws Exception {
        PopupActivity menu = Robolectric.buildActivity(PopupActivity.class,
                new Intent(app, PopupActivity.class).putExtra(MyService.USERID_TAG, mia)).setup().get();
        menu.findViewById(R.id.llayout01).performClick();
        Dialog before = ShadowDialog.getLatestDialog();
        // The right button confirms the dialog the cooling entry opened.
        before.findViewById(R.id.btn_mydialog_right).performClick();
        await(() -> ShadowDialog.getLatestDialog() != before && app.getString(R.string.save_success).equals(dialog()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mydialog_left).performClick();
    }

    /** The row of the day's list labelled label (cooling or medication time). */
    static View row(Activity_1 a, int label) {
        // Rows exist only after a layout pass.
        layout(a);
        ListView list = a.findViewById(R.id.listview_history);
        for (int i = 0; i < list.getChildCount(); i++)
            if (a.getString(label).equals(text(list.getChildAt(i), R.id.tv_cool_med))) return list.getChildAt(i);
        throw new AssertionError("no row " + a.getString(label));
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int day(String date) {
        // Day of month from "yyyy-MM-dd": "-07" gives 7.
        return Integer.parseInt(date.substring(8, 10));
    }

    static int dp(Activity a, int dp) {
        // Truncates: at density 1.5, 90 dp is 135 px.
        return (int) (dp * a.getResources().getDisplayMetrics().density);
    }

    /** The days of the shown month on which the calendar draws icon (icon_jiangwen = medicine, icon_celiang = temperature). */
    static List<Integer> marks(Activity_1 a, String icon) {
        layout(a);
        // Robolectric's canvas records its draw calls as text, which the pattern below reads.
        Canvas canvas = new Canvas(Bitmap.createBitmap(a.calendarview.getWidth(), a.calendarview.getHeight(), Bitmap.Config.ARGB_8888));
        a.calendarview.draw(canvas);
        float cell = a.calendarview.getWidth() / 7f;
        Matcher m = Pattern.compile("drawable/" + icon + " .*? at \\((\\d+),(\\d+)\\)").matcher(shadowOf(canvas).getDescription());
        List<Integer> days = new ArrayList<>();
        while (m.find())
            days.add((int) (Integer.parseInt(m.group(2)) / cell) * 7 + (int) (Integer.parseInt(m.group(1)) / cell) - firstWeekDay(a) + 1);
        return days;
    }

    /** Taps day of the shown month on the calendar, as a finger does. */
    static void tapDay(Activity_1 a, int day) {
        layout(a);
        float cell = a.calendarview.getWidth() / 7f;
        // Cell index from the first day's column: column 3, day 20 gives 22, so column 1, row 3.
        int index = firstWeekDay(a) + day - 1;
        // The centre of the cell: x = 1.5 cells, y = 3.5 cells for that example.
        float x = (index % 7 + 0.5f) * cell, y = (index / 7 + 0.5f) * cell;
        a.calendarview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down then an up 50 ms later at the same point is a tap, not a drag.
        a.calendarview.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The column (Sunday 0) of the first day of the month tv_date shows. */
    static int firstWeekDay(Activity_1 a) {
        String date = text(a, R.id.tv_date);
        Calendar c = Calendar.getInstance();
        // Calendar's month is zero-based, hence the minus one.
        c.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1, 1);
        // DAY_OF_WEEK runs from Sunday = 1, so Sunday becomes column 0.
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /** No progress dialog is up: the day's request has its answer (a user can tap nothing while one shows, and a second request would leave the first's dialog up). */
    static boolean noDialogShows() {
        return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
    }

    /** Waits for Activity_1's chart threads: a day seen before starts two, a.thread holds only the last, and the older one still writes the shared readings. */
    static void chartThreadsDone(Activity_1 a) throws InterruptedException {
        a.thread.join();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            if (Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(Activity_1.class.getName() + "$"))) t.getKey().join();
    }

    /** The day chart's value at slot (one per three minutes). */
    static float chartAt(Activity_1 a, int slot) {
        MyLinechart chart = a.findViewById(R.id.lineChart);
        // 0 while the chart has no data, so waits can poll it before loading ends; slot must lie
        // within the day's entries.
        return chart.getData() == null ? 0 : chart.getData().getDataSetByIndex(0).getEntryForIndex(slot).getY();
    }

    /** The calendar's top and bottom margins: a week's height less than the month's when shrunk. */
    static int margins(Activity_1 a) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) a.calendarview.getLayoutParams();
        return p.topMargin + p.bottomMargin;
    }

    /** A finger slides the row from its right part leftwards. */
    static void slideLeft(ListView list, View row) {
        // The finger starts 20 px inside the list's right edge, on the row's vertical centre.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 20;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves of 60 px, 20 ms apart, then release 300 px left of the start.
        for (int i = 1; i <= 5; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(0, 20 * i, MotionEvent.ACTION_MOVE, x - 60 * i, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, x - 300, y, 0));
    }

    static void tapAt(View v, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the tap posted to the main thread.
        shadowOf(getMainLooper()).idle();
    }

    /** The chip showing name in the screen's grid. */
    static View chip(Activity a, String name) {
        layout(a);
        GridView grid = a.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView b = grid.getChildAt(i).findViewById(R.id.btn_drugs);
            // getText is a CharSequence, so equals on the String alone would not match it.
            if (name.contentEquals(b.getText())) return b;
        }
        throw new AssertionError("no chip " + name);
    }

    /** Lets the next frames lay the screen out, so lists and grids have their rows. */
    static void layout(Activity a) {
        a.getWindow().getDecorView().requestLayout();
        // The main looper is paused, so the layout pass runs only while it idles.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Turns the open popup's wheel to value, as a scroll does, and taps its OK. */
    void pick(int wheel, int value, int ok) {
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        NumberPicker p = popup.findViewById(wheel);
        int old = p.getValue();
        // setValue does not notify the listener, so the listener is called by hand with the old
        // and new values.
        p.setValue(value);
        shadowOf(p).getOnValueChangeListener().onValueChange(p, old, value);
        popup.findViewById(ok).performClick();
    }

    /** The gallery, then the crop app: the picture is picked, cropped where the screen asked, and OK'd. */
    byte[] pickPhoto(Activity a) throws Exception {
        a.findViewById(R.id.image_photo).performClick();
        // This button leads to the ACTION_PICK checked next.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_center).performClick();
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = File.createTempFile("picked", ".jpg");
        // The picked picture is green and the cropped one blue, so the saved bytes show which was
        // uploaded.
        Files.write(picked.toPath(), jpeg(Color.GREEN));
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        byte[] cropped = jpeg(Color.BLUE);
        // Written where the crop intent's EXTRA_OUTPUT points, as a crop app writes it; the empty
        // result below carries nothing else.
        Files.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), cropped);
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
        return cropped;
    }

    static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A small 40 × 40 one-colour picture at JPEG quality 90.
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
