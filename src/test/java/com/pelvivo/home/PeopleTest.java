/*
 * Drives CreateAndUpdateUserActivity with Robolectric against BackendStandIn: adding the first
 * person with a name, sex, birthday and cropped photo, editing a person, unbinding a patch and
 * removing a person. After each action the test checks that three places agree: the account JSON
 * on the backend, the local rows in DataBaseUtil, and the HBApplication.swDevicesList slots the
 * service uses. A test logs in before opening the screen (boundPatch does so itself) so the
 * account's people and patches are local. The Steps helpers then idle the main looper until the
 * server's answer shows as a toast or dialog.
 */
package com.pelvivo.home;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.pelvivo.backend.BackendStandIn;
import com.pelvivo.databasemode.Person;
import com.pelvivo.devices.PatchStandIn;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.service.MyService;
import com.pelvivo.smartech.Activity_0;
import com.pelvivo.smartech.HBApplication;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MD5Util;
import com.pelvivo.utils.MyConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import static android.os.Looper.getMainLooper;
import static com.pelvivo.login.Steps.await;
import static com.pelvivo.login.Steps.dialog;
import static com.pelvivo.login.Steps.get;
import static com.pelvivo.login.Steps.login;
import static com.pelvivo.login.Steps.tap;
import static com.pelvivo.login.Steps.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The people to watch (CreateAndUpdateUserActivity): add, edit, remove a person, unbind their patch. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    /**
     * setUp stores this account with MD5Util.md5(PWD) as its password, while the tests type the
     * plain PWD when logging in.
     */
    static final String EMAIL = "parent@example.com", PWD = "secret1";
    Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same singleton the screens use on this application, so the test reads the rows
     * they write.
     */
    DataBaseUtil db = DataBaseUtil.getInstance(app);

    @Before
    public void setUp() throws Exception {
        BackendStandIn.start(app);
        BackendStandIn.addAccount(EMAIL, MD5Util.md5(PWD));
        // Camera permission is granted up front, so taking a photo in takePhoto meets no
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Bluetooth is on so that the service started in boundPatch can connect a patch.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MyConfig.canUse = true; // a phone with Bluetooth LE and storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // The backend is stopped after every test, and setUp starts it again for the next one.
        BackendStandIn.stop();
    }

    @Test
    public void firstPersonIsAddedWithPhotoAndLeavingWithoutOneIsRefused() throws Exception {
        login(EMAIL, PWD);
        CreateAndUpdateUserActivity a = open(null);
        // Leaving with no person yet is refused with the min_has_person dialog, and the screen
        // stays open.
        tap(a, R.string.lb_back);
        assertEquals(app.getString(R.string.min_has_person), dialog());
        assertFalse(a.isFinishing());

        ((EditText) a.findViewById(R.id.edt_name)).setText("Ben");
        a.findViewById(R.id.radio_woman).performClick();
        a.findViewById(R.id.rl_birthday).performClick();
        // The birthday row opens a popup window rather than a dialog, so the picker is found
        // through the latest popup.
        View picker = shadowOf(app).getLatestPopupWindow().getContentView();
        ((DatePicker) picker.findViewById(R.id.date_pick)).updateDate(2019, 2, 4);
        picker.findViewById(R.id.btn_setting_selecttime_ok).performClick();
        // The bytes returned are those of the crop result, which are later compared with what the
        // backend serves.
        byte[] photo = takePhoto(a);
        a.findViewById(R.id.btn_save).performClick();
        // The save goes over HTTP, so the test waits on the looper for the success dialog.
        await(() -> app.getString(R.string.add_person_success).equals(dialog()));

        JSONObject ben = BackendStandIn.account(EMAIL).getJSONArray("users").getJSONObject(0);
        assertEquals("Ben", ben.getString("userName"));
        // radio_woman is stored as userSex 1; radio_other in the edit test is stored as 2.
        assertEquals(1, ben.getInt("userSex"));
        assertEquals("2019-03-04", ben.getString("userBirthday"));
        // userHead is a URL on the backend, and fetching it must give exactly the cropped JPEG.
        // The camera picture is a different colour, so it cannot match.
        assertArrayEquals(photo, get(ben.getString("userHead")));
        Person saved = db.loadPersonByUserId(ben.getInt("userId"));
        assertEquals(ben.getString("userHead"), saved.getUserHead());
        // After saving, the screen must have broadcast the Activity_0.UpdateAndCreate action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Activity_0.UpdateAndCreate.equals(i.getAction())));
        // The left button of the success dialog closes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mydialog_left).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void personIsEditedAndALongNameRefused() throws Exception {
        // addPerson returns the new userId. The login below brings that person into the local
        // database, where open reads it from.
        int ann = BackendStandIn.addPerson(EMAIL, "Ann");
        login(EMAIL, PWD);
        CreateAndUpdateUserActivity a = open(db.loadPersonByUserId(ann));
        EditText name = a.findViewById(R.id.edt_name);
        assertEquals("Ann", name.getText().toString());
        // "Annabel Lee!" has 12 characters and must be refused with the name_to_long toast.
        name.setText("Annabel Lee!");
        a.findViewById(R.id.btn_save).performClick();
        assertEquals(app.getString(R.string.name_to_long), toast());

        name.setText("Annie");
        a.findViewById(R.id.radio_other).performClick();
        a.findViewById(R.id.btn_save).performClick();
        await(() -> app.getString(R.string.update_person_success).equals(dialog()));
        JSONObject annie = BackendStandIn.account(EMAIL).getJSONArray("users").getJSONObject(0);
        assertEquals("Annie", annie.getString("userName"));
        assertEquals(2, annie.getInt("userSex"));
        // The local row is updated as well as the backend.
        assertEquals("Annie", db.loadPersonByUserId(ann).getUserName());
        assertEquals(2, db.loadPersonByUserId(ann).getUserSex());
    }

    @Test
    public void patchIsUnboundAndItsSlotFreed() throws Exception {
        int ann = BackendStandIn.addPerson(EMAIL, "Ann");
        // boundPatch logs in itself, so this test has no separate login.
        PatchStandIn patch = boundPatch(ann, "AA:BB:CC:00:00:01");
        CreateAndUpdateUserActivity a = open(db.loadPersonByUserId(ann));

        confirm(a, R.id.rl_unwrap, R.string.sure_to_unbind_device);
        await(() -> app.getString(R.string.unbind_device_success).equals(dialog()));
        // The unbind empties the account's patch list and Ann's local patch rows; assertSlotFreed
        // then checks the service side.
        assertEquals(0, BackendStandIn.account(EMAIL).getJSONArray("patchs").length());
        assertNull(db.loadPatchsByUserid(ann));
        assertSlotFreed(patch);
    }

    @Test
    public void personIsRemovedWithTheirPatchButNeverTheLastOne() throws Exception {
        int ann = BackendStandIn.addPerson(EMAIL, "Ann");
        int ben = BackendStandIn.addPerson(EMAIL, "Ben");
        // Only Ben has a patch, and removing Ben must remove it along with him.
        PatchStandIn patch = boundPatch(ben, "AA:BB:CC:00:00:02");
        CreateAndUpdateUserActivity a = open(db.loadPersonByUserId(ben));

        confirm(a, R.id.rl_remove_user, R.string.sure_to_remove_person);
        await(() -> app.getString(R.string.unbind_person_success).equals(dialog()));
        JSONObject account = BackendStandIn.account(EMAIL);
        assertEquals(1, account.getJSONArray("users").length());
        assertEquals(0, account.getJSONArray("patchs").length());
        assertNull(db.loadPersonByUserId(ben));
        assertNull(db.loadPatchsByUserid(ben));
        assertSlotFreed(patch);

        // Ann is now the only person left. Tapping remove shows person_is_only_one instead of a
        // confirmation, and the backend still holds one user.
        CreateAndUpdateUserActivity last = open(db.loadPersonByUserId(ann));
        last.findViewById(R.id.rl_remove_user).performClick();
        assertEquals(app.getString(R.string.person_is_only_one), dialog());
        assertEquals(1, BackendStandIn.account(EMAIL).getJSONArray("users").length());
    }

    // ---------------------------------------------------------------- helpers

    /** The screen as the main screen opens it: add mode without a person, edit mode with one. */
    CreateAndUpdateUserActivity open(Person person) {
        Intent i = new Intent(app, CreateAndUpdateUserActivity.class)
                .putExtra(CreateAndUpdateUserActivity.ValueSelect, person == null ? 0 : 1);
        if (person != null) i.putExtra(CreateAndUpdateUserActivity.VALUEPERSON, person);
        // Clearing the application's queue drops intents from earlier screens, such as
        // MainActivity after login.
        shadowOf(app).clearNextStartedActivities();
        return Robolectric.buildActivity(CreateAndUpdateUserActivity.class, i).setup().get();
    }

    /** A patch the account has bound to userId, come down at login, connected by the service. */
    PatchStandIn boundPatch(int userId, String mac) throws Exception {
        PatchStandIn patch = new PatchStandIn(mac);
        // The backend holds the address without colons, so AA:BB:CC:00:00:01 is stored as
        // AABBCC000001.
        BackendStandIn.addPatch(userId, patch.code, mac.replace(":", ""));
        login(EMAIL, PWD);
        // startCommand(0, 1) passes flags 0 and startId 1. Idling the main looper runs the
        // service's posted work before the connection is checked.
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        // A live link here is what the later unbind or removal must close.
        assertTrue(patch.isConnected());
        return patch;
    }

    /** Taps the row, then OK in the confirmation it asks. */
    static void confirm(Activity a, int row, int question) {
        a.findViewById(row).performClick();
        assertEquals(a.getString(question), dialog());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mydialog_right).performClick();
    }

    /** The service was told: no slot holds the patch, and its link is closed. */
    void assertSlotFreed(PatchStandIn patch) {
        shadowOf(getMainLooper()).idle();
        // All three slots are checked, and -1 in userId means no person holds that slot.
        for (int i = 0; i < 3; i++) assertEquals(-1, ((HBApplication) app).swDevicesList.get(i).userId);
        assertFalse(patch.isConnected());
    }

    /** The camera app, then the crop app: each writes its picture where the screen asked and answers OK. */
    byte[] takePhoto(Activity a) throws Exception {
        a.findViewById(R.id.iv_head).performClick();
        // btn_top in the photo popup is the choice that leads to the camera intent asserted next.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_top).performClick();
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera picture is red and the crop is blue, so only the crop's bytes can match the
        // uploaded photo.
        write(camera, Color.RED);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        byte[] cropped = write(crop, Color.BLUE);
        // The crop answers with its output URI as data, the same URI the request asked it to write
        // to.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        return cropped;
    }

    byte[] write(Intent request, int color) throws Exception {
        // A 50×50 bitmap of one colour is compressed to JPEG at quality 90. The same bytes go to
        // the file and back to the caller.
        Bitmap b = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The EXTRA_OUTPUT URI's path is used directly as a file path, so this needs a file URI
        // whose directory exists.
        Files.write(Paths.get(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), jpeg.toByteArray());
        return jpeg.toByteArray();
    }
}
