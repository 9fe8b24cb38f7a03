/*
 * Runs the forgotten-password path end to end. It goes from the login screen to AccountActivity,
 * which has the backend mail a code, and then to FindBackActivity, which sets a new password with
 * that code. GreenMail receives the mail over SMTP on a free local port, and the test reads the
 * code from its body. A wrong code must be refused before the right one succeeds, and afterwards
 * only the new password logs in.
 */
package com.pelvivo.login;

import android.content.Context;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelvivo.backend.BackendStandIn;
import com.pelvivo.smartech.MainActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MD5Util;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.pelvivo.login.Steps.await;
import static com.pelvivo.login.Steps.dialog;
import static com.pelvivo.login.Steps.login;
import static com.pelvivo.login.Steps.next;
import static com.pelvivo.login.Steps.started;
import static com.pelvivo.login.Steps.tap;
import static com.pelvivo.login.Steps.toast;
import static com.pelvivo.login.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Forgotten password: AccountActivity mails a code (SMTP to GreenMail), FindBackActivity sets a new password with it. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {
    Context app = RuntimeEnvironment.getApplication();
    /**
     * dynamicPort picks a free port, so the actual port is read from getSmtp after start.
     */
    GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

    @Before
    public void setUp() throws Exception {
        mail.start();
        // Both properties are set before BackendStandIn.start and point backend.smtp at
        // GreenMail's host and port.
        System.setProperty("backend.smtp.host", "127.0.0.1");
        System.setProperty("backend.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        BackendStandIn.start(app);
        BackendStandIn.addAccount("ann@example.com", MD5Util.md5("secret1"));
    }

    @After
    public void tearDown() {
        // The backend is stopped before the mail server it sends to.
        BackendStandIn.stop();
        mail.stop();
    }

    @Test
    public void resetsThePasswordWithTheMailedCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.string.lb_forget_pwd);
        AccountActivity account = next(login, AccountActivity.class);
        type(account, R.id.edt_phone, "ann@example.com");
        tap(account, R.string.lb_send_code);
        // AccountActivity finishes once the code is sent and has started FindBackActivity.
        await(() -> account.isFinishing());
        FindBackActivity findBack = next(account, FindBackActivity.class);

        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("ann@example.com", received[0].getAllRecipients()[0].toString());
        // The first run of six digits in the body is taken as the code.
        Matcher code = Pattern.compile("\\d{6}").matcher(GreenMailUtil.getBody(received[0]));
        assertTrue(code.find());

        type(findBack, R.id.et_new_pwd, "secret9");
        // The wrong code always differs from the real one: 000000, or 000001 when the real code is
        // 000000.
        type(findBack, R.id.et_auth_code, code.group().equals("000000") ? "000001" : "000000");
        findBack.findViewById(R.id.bt_sure).performClick();
        // A wrong code is refused with the pwd_update_fail toast and changes nothing.
        await(() -> app.getString(R.string.pwd_update_fail).equals(toast()));

        type(findBack, R.id.et_auth_code, code.group());
        findBack.findViewById(R.id.bt_sure).performClick();
        await(() -> app.getString(R.string.pwd_update_success).equals(dialog()));

        // The old password no longer opens MainActivity; the new one does.
        assertNull(started(login("ann@example.com", "secret1")));
        assertEquals(MainActivity.class.getName(), started(login("ann@example.com", "secret9")));
    }
}
