/*
 * Runs the login screen against BackendStandIn and checks what logging in stores. It covers the
 * account's people and patches in DataBaseUtil, the token and settings in MySharedPreferences, and
 * the JPush alias, and checks that MainActivity is started. Other cases cover data that login must
 * drop or replace with a default, a wrong password, and the VisibilityEditText icon that reveals
 * the password.
 */
package com.pelvivo.login;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.HideReturnsTransformationMethod;
import android.view.MotionEvent;

import com.pelvivo.backend.BackendStandIn;
import com.pelvivo.databasemode.Patchs;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.smartech.MainActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MD5Util;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.view.VisibilityEditText;

import cn.jpush.android.api.JPushInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.pelvivo.login.Steps.await;
import static com.pelvivo.login.Steps.login;
import static com.pelvivo.login.Steps.started;
import static com.pelvivo.login.Steps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Log in (LoginActivity): people, patches and settings of the account come down, MainActivity opens. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        BackendStandIn.start(app);
        // The account holds the MD5 of the password, while login() types the plain one.
        BackendStandIn.addAccount("ann@example.com", MD5Util.md5("secret1"));
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void logsInAndLoadsTheAccount() throws Exception {
        int userId = BackendStandIn.addPerson("ann@example.com", "Mia");
        // The backend gives the MAC without colons, and the local row must hold it
        // colon-separated: AABBCCA1B2C3 becomes AA:BB:CC:A1:B2:C3.
        BackendStandIn.addPatch(userId, "V01A1B2C3", "AABBCCA1B2C3");
        BackendStandIn.setAppSet("ann@example.com", "tempUnit", 1);
        BackendStandIn.setAppSet("ann@example.com", "alarmTemp", "38.5");
        MySharedPreferences prefs = MySharedPreferences.getInstance(app);
        // Cleared first, so the check below shows that this login set the alias.
        JPushInterface.alias = null;

        LoginActivity screen = login("ann@example.com", "secret1");
        // login() returns once the screen is finishing, when the settings may not yet be stored; a
        // non-empty set id marks their arrival.
        await(() -> !prefs.getSetId().isEmpty());

        assertEquals(MainActivity.class.getName(), started(screen));
        assertTrue(screen.isFinishing());
        DataBaseUtil db = DataBaseUtil.getInstance(app);
        assertEquals("Mia", db.loadPersonByUserId(userId).getUserName());
        List<Patchs> patchs = db.loadAllPatchs();
        assertEquals(1, patchs.size());
        assertEquals("AA:BB:CC:A1:B2:C3", patchs.get(0).getPatchMac());
        assertEquals(BackendStandIn.account("ann@example.com").getString("token"), prefs.getToken());
        // 101.3 is 38.5 × 9/5 + 32, so with tempUnit 1 the stored alarm temperature is in
        // Fahrenheit.
        assertEquals("101.3", prefs.getWainTemp());
        assertEquals(1, prefs.getMetric());
        // The alias is the MD5 of the email.
        assertEquals(MD5Util.md5("ann@example.com"), JPushInterface.alias);
        assertEquals("the password is not kept on the phone", "", prefs.getPwd());
    }

    @Test
    public void aPatchWithoutItsAddressAndAnAlarmTemperatureThatIsNoNumberAreLeftOut() throws Exception {
        BackendStandIn.addPatch(BackendStandIn.addPerson("ann@example.com", "Mia"), "V01A1B2C3", "");
        BackendStandIn.setAppSet("ann@example.com", "tempUnit", 1);
        BackendStandIn.setAppSet("ann@example.com", "alarmTemp", "high");
        MySharedPreferences prefs = MySharedPreferences.getInstance(app);

        LoginActivity screen = login("ann@example.com", "secret1");
        await(() -> !prefs.getSetId().isEmpty());

        assertEquals(MainActivity.class.getName(), started(screen));
        // A patch with an empty address is not saved; with no patch rows, loadAllPatchs returns
        // null.
        assertNull(DataBaseUtil.getInstance(app).loadAllPatchs());
        // "high" is not a number, so the alarm temperature falls back to 38.0, while tempUnit 1 is
        // still stored.
        assertEquals("38.0", prefs.getWainTemp());
        assertEquals(1, prefs.getMetric());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity screen = login("ann@example.com", "secret2");

        assertEquals(app.getString(R.string.ech_login_fail), toast());
        assertFalse(screen.isFinishing());
        // Nothing was started, so MainActivity did not open.
        assertNull(started(screen));
    }

    @Test
    public void passwordShowsOnlyOnATapOnItsIcon() {
        VisibilityEditText field = new VisibilityEditText(app);
        Drawable icon = app.getDrawable(R.drawable.ech_mmby);
        // Bounds are needed so the icon adds its 32 pixels to the right compound padding.
        icon.setBounds(0, 0, 32, 32);
        field.setCompoundDrawables(null, null, icon, null);
        field.layout(0, 0, 400, 60);
        // The icon covers the right edge from 400 minus the compound padding. A touch 5 px left of
        // that lands on text, and 5 px right of it lands on the icon.
        int iconLeft = 400 - field.getCompoundPaddingRight();
        field.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, iconLeft - 5, 30, 0));
        // A touch on the text leaves the password hidden; only a touch on the icon switches to
        // HideReturnsTransformationMethod.
        assertFalse(field.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        field.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, iconLeft + 5, 30, 0));
        assertTrue(field.getTransformationMethod() instanceof HideReturnsTransformationMethod);
    }
}
