/*
 * Checks ChangePasswordActivity against BackendStandIn. setUp registers an account whose stored
 * password is an MD5 hash, logs in through Steps.login and builds the screen. save fills the old,
 * new and repeated password fields and taps the save label. In the success case the test waits for
 * the saved dialog and compares the stored hash. In the refusal case, input that is too short,
 * mismatched or unchanged is answered by a toast. A wrong old password comes back as a dialog, and
 * the stored hash stays unchanged.
 */
package com.pelvivo.usercenter;

import android.content.Context;

import com.pelvivo.backend.BackendStandIn;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MD5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.pelvivo.login.Steps.await;
import static com.pelvivo.login.Steps.dialog;
import static com.pelvivo.login.Steps.login;
import static com.pelvivo.login.Steps.tap;
import static com.pelvivo.login.Steps.toast;
import static com.pelvivo.login.Steps.type;
import static org.junit.Assert.assertEquals;

/** Change password (ChangePasswordActivity) of the logged-in account. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    Context app = RuntimeEnvironment.getApplication();
    ChangePasswordActivity screen;

    @Before
    public void setUp() throws Exception {
        BackendStandIn.start(app);
        // The account is stored with MD5Util.md5 of the clear password, which is the same form the
        // assertions below compare against.
        BackendStandIn.addAccount("ann@example.com", MD5Util.md5("secret1"));
        login("ann@example.com", "secret1");
        screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    void save(String old, String pwd, String again) {
        type(screen, R.id.et_password, old);
        type(screen, R.id.et_new_pwd, pwd);
        type(screen, R.id.et_again_password, again);
        // tap finds the button by its label string, not by its view id.
        tap(screen, R.string.lb_save);
    }

    @Test
    public void changesThePassword() throws Exception {
        save("secret1", "secret2", "secret2");
        // The dialog appears only after the request completes, so the test polls for it instead of
        // reading it at once.
        await(() -> app.getString(R.string.save_success).equals(dialog()));

        assertEquals(MD5Util.md5("secret2"), BackendStandIn.account("ann@example.com").getString("password"));
    }

    @Test
    public void refusesWrongOldShortAndRepeatedPasswords() throws Exception {
        // Each toast is read directly after the tap, with no await. A three-character new password
        // gets pwd_short, and differing entries get pwd_un_same.
        save("secret1", "abc", "abc");
        assertEquals(app.getString(R.string.pwd_short), toast());
        save("secret1", "secret2", "secret3");
        assertEquals(app.getString(R.string.pwd_un_same), toast());
        save("secret1", "secret1", "secret1");
        assertEquals(app.getString(R.string.pwd_new_same_old), toast());

        save("wrong12", "secret2", "secret2");
        // A wrong old password is answered with a dialog, so this case needs await, unlike the
        // three toasts above.
        await(() -> app.getString(R.string.old_pwd_wrong).equals(dialog()));
        assertEquals(MD5Util.md5("secret1"), BackendStandIn.account("ann@example.com").getString("password"));
    }
}
