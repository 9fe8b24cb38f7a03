/*
 * Opens TWRegistActivity from the login screen's register button, then fills in the email, the
 * password and the repeated password and ticks the agreement box. A successful sign-up must do
 * several things: store the MD5 password on the backend, keep the token, mark the user as logged
 * in, clear people left from another account, open MainActivity and finish both screens. A taken
 * email and mismatched passwords are refused with toasts, and the terms and privacy links open
 * their own screens.
 */
package com.pelvivo.login;

import android.content.Context;
import android.widget.CheckBox;

import com.pelvivo.backend.BackendStandIn;
import com.pelvivo.databasemode.Person;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.smartech.MainActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.usercenter.PrivacyActivity;
import com.pelvivo.usercenter.TermofUseActivity;
import com.pelvivo.utils.MD5Util;
import com.pelvivo.utils.MySharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.pelvivo.login.Steps.await;
import static com.pelvivo.login.Steps.next;
import static com.pelvivo.login.Steps.started;
import static com.pelvivo.login.Steps.tap;
import static com.pelvivo.login.Steps.toast;
import static com.pelvivo.login.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Register (TWRegistActivity, opened from the login screen). */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    Context app = RuntimeEnvironment.getApplication();
    /**
     * Both screens are kept, because a successful registration must finish each of them.
     */
    LoginActivity login;
    TWRegistActivity screen;

    @Before
    public void setUp() throws Exception {
        BackendStandIn.start(app);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.string.lb_register);
        screen = next(login, TWRegistActivity.class);
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    void fill(String email, String pwd, String again) {
        type(screen, R.id.et_phone, email);
        type(screen, R.id.et_pwd, pwd);
        type(screen, R.id.et_again_pwd, again);
        // The box is clicked only while unchecked, so a second fill on the same screen does not
        // untick it.
        if (!((CheckBox) screen.findViewById(R.id.CheckBox)).isChecked()) screen.findViewById(R.id.CheckBox).performClick();
        assertTrue(screen.findViewById(R.id.bt_sure).isEnabled());
        screen.findViewById(R.id.bt_sure).performClick();
    }

    @Test
    public void registersAndOpensMain() throws Exception {
        // A person saved beforehand, belonging to no registered account, must be gone after
        // registering.
        Person old = new Person();
        old.setUserId(999);
        old.setUserName("from another account");
        DataBaseUtil.getInstance(app).savePerson(old);

        fill("bob@example.com", "secret1", "secret1");
        // Registration goes over HTTP, so the test waits until the screen closes.
        await(() -> screen.isFinishing());

        assertEquals(MD5Util.md5("secret1"), BackendStandIn.account("bob@example.com").getString("password"));
        assertEquals(BackendStandIn.account("bob@example.com").getString("token"), MySharedPreferences.getInstance(app).getToken());
        assertTrue(MySharedPreferences.getInstance(app).getIsLogined());
        assertNull(DataBaseUtil.getInstance(app).loadAllPerson());
        assertEquals(MainActivity.class.getName(), started(screen));
        // The login screen may finish later than the registration screen, so it is awaited rather
        // than asserted.
        await(() -> login.isFinishing());
    }

    @Test
    public void takenEmailAndMismatchedPasswordAreRefused() throws Exception {
        BackendStandIn.addAccount("ann@example.com", MD5Util.md5("secret1"));
        fill("ann@example.com", "secret1", "secret1");
        // An email that already has an account is refused with the ech_checkEmail_no toast.
        await(() -> app.getString(R.string.ech_checkEmail_no).equals(toast()));

        // This second attempt reuses the same screen after the first refusal.
        fill("new@example.com", "secret1", "secret2");
        await(() -> app.getString(R.string.pwd_un_same).equals(toast()));

        // The mismatched passwords created no account for the new email.
        assertNull(BackendStandIn.account("new@example.com"));
        assertFalse(screen.isFinishing());
        assertNull(started(screen));
    }

    @Test
    public void opensTermsAndPrivacy() {
        tap(screen, R.string.lb_terms);
        // next checks that the terms screen was started and builds it; privacy is then opened from
        // the same registration screen.
        next(screen, TermofUseActivity.class);
        tap(screen, R.string.lb_privacy);
        next(screen, PrivacyActivity.class);
    }
}
