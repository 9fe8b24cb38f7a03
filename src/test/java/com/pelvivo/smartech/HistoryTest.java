package com.pelvivo.smartech;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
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
import com.pelvivo.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.pelvivo.login.Steps.await;
import static com.pelvivo.login.Steps.dialog;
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
    static final String EMAIL = "mum@example.com", PWD = "secret1";
    Application app = RuntimeEnvironment.getApplication();
    DataBaseUtil db = DataBaseUtil.getInstance(app);
    int mia;

    @Before
    public void setUp() throws Exception {
        BackendStandIn.start(app);
        BackendStandIn.addAccount(EMAIL, MD5Util.md5(PWD));
        mia = BackendStandIn.addPerson(EMAIL, "Mia");
        login(EMAIL, PWD);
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
        type(add, R.id.edt_symptom, "Rash");

        tap(add, R.string.lb_edit_drugs);
        EditMedcineActivity drugs = next(add, EditMedcineActivity.class);
        chip(drugs, "Ibuprofen").performClick();                 // Ibuprofen:2:grain
        type(drugs, R.id.edt_name, "Syrup");
        drugs.findViewById(R.id.image_more).performClick();       // 3
        drugs.findViewById(R.id.relate_mode).performClick();
        pick(R.id.numberPicker_setting_times, 1, R.id.btn_setting_selectalarmtimes_ok); // ml
        tap(drugs, R.string.lb_add);
        type(drugs, R.id.edt_name, "Drops");
        tap(drugs, R.string.lb_add);
        ListView list = drugs.findViewById(R.id.listview);
        layout(drugs);
        list.getChildAt(0).findViewById(R.id.image_more).performClick();  // Ibuprofen 3
        list.getChildAt(2).findViewById(R.id.ib_delete).performClick();   // Drops removed
        tap(drugs, R.string.lb_save);
        shadowOf(getMainLooper()).idle();
        assertTrue(drugs.isFinishing());
        layout(add);
        ListView chosen = add.findViewById(R.id.listview);
        assertEquals(2, chosen.getAdapter().getCount());
        assertEquals("Syrup", ((TextView) chosen.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());

        // a date after today is refused
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        String today = ((TextView) add.findViewById(R.id.btn_ymd)).getText().toString();
        add.findViewById(R.id.btn_ymd).performClick();
        View picker = shadowOf(app).getLatestPopupWindow().getContentView();
        ((DatePicker) picker.findViewById(R.id.date_pick)).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
        picker.findViewById(R.id.btn_setting_selecttime_ok).performClick();
        assertEquals(app.getString(R.string.date_to_big), toast());
        assertEquals(today, ((TextView) add.findViewById(R.id.btn_ymd)).getText().toString());

        byte[] photo = pickPhoto(add);
        tap(add, R.string.lb_save);
        await(() -> app.getString(R.string.save_success).equals(dialog()));

        JSONObject dose = BackendStandIn.account(EMAIL).getJSONArray("doses").getJSONObject(0);
        assertEquals(0, dose.getInt("type"));
        assertEquals("Fever;Rash", dose.getString("symptom"));
        assertEquals("Ibuprofen:3:" + app.getString(R.string.grain) + ";Syrup:3:" + app.getString(R.string.ml), dose.getString("drugsName"));
        assertTrue(dose.getString("doseTime").startsWith(today));
        assertArrayEquals(photo, get(dose.getString("notePic")));
        List<CoolingRecordInfo> local = db.getCoolingRecordInfoByUserID(mia);
        assertEquals(1, local.size());
        assertEquals(dose.getString("drugsName"), local.get(0).getDrugsName());
        assertEquals(dose.getString("notePic"), local.get(0).getNotePic());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mydialog_left).performClick();
        assertTrue(add.isFinishing());
    }

    @Test
    public void probe() throws Exception {
        BackendStandIn.addTemperature(mia, Util.formatTimeYMD(System.currentTimeMillis()) + " 10:00:00", "38.2");
        org.robolectric.android.controller.ActivityController<Activity_1> c = Robolectric.buildActivity(Activity_1.class).setup();
        Activity_1 a = c.get();
        await(() -> a.mtempBooleans.contains(true));
        layout(a);
        android.graphics.Canvas canvas = new android.graphics.Canvas(Bitmap.createBitmap(1080, 1000, Bitmap.Config.ARGB_8888));
        a.calendarview.draw(canvas);
        System.out.println("DESC[" + shadowOf(canvas).getDescription() + "]");
        System.out.println("SIZE " + a.calendarview.getWidth() + "x" + a.calendarview.getHeight()+" density "+app.getResources().getDisplayMetrics().density);
    }

    // ---------------------------------------------------------------- helpers

    /** The quick menu's "medicine" entry, as the main screen opens it for Mia. */
    AddMedcineActivity openAddMedicine() {
        PopupActivity menu = Robolectric.buildActivity(PopupActivity.class,
                new Intent(app, PopupActivity.class).putExtra(MyService.USERID_TAG, mia)).setup().get();
        menu.findViewById(R.id.llayout02).performClick();
        return next(menu, AddMedcineActivity.class);
    }

    /** The chip showing name in the screen's grid. */
    static View chip(Activity a, String name) {
        layout(a);
        GridView grid = a.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView b = grid.getChildAt(i).findViewById(R.id.btn_drugs);
            if (name.contentEquals(b.getText())) return b;
        }
        throw new AssertionError("no chip " + name);
    }

    /** Lays the screen out, as a frame does, so lists and grids have their rows. */
    static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(getMainLooper()).idle();
    }

    /** Turns the open popup's wheel to value, as a scroll does, and taps its OK. */
    void pick(int wheel, int value, int ok) {
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        NumberPicker p = popup.findViewById(wheel);
        int old = p.getValue();
        p.setValue(value);
        shadowOf(p).getOnValueChangeListener().onValueChange(p, old, value);
        popup.findViewById(ok).performClick();
    }

    /** The gallery, then the crop app: the picture is picked, cropped where the screen asked, and OK'd. */
    byte[] pickPhoto(Activity a) throws Exception {
        a.findViewById(R.id.image_photo).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_center).performClick();
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = File.createTempFile("picked", ".jpg");
        Files.write(picked.toPath(), jpeg(Color.GREEN));
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        byte[] cropped = jpeg(Color.BLUE);
        Files.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), cropped);
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
        return cropped;
    }

    static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
