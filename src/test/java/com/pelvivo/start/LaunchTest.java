/*
 * Drives the app's launch path as Robolectric activities. launch() builds the launcher activity
 * from the package's launch intent, checks that it finishes itself, and returns the intent it
 * started, which each test then builds as the next screen. firstUseGuideThenLogin pages through
 * the guide, follows its enter view to the login screen and checks the login form, then launches
 * again to see that the guide is skipped the second time. loggedInStartOpensMain presets the
 * preference flags and one stored person so that the launcher routes to MainActivity.
 * BackendStandIn is started before each test and stopped after it.
 */
package com.pelvivo.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelvivo.backend.BackendStandIn;
import com.pelvivo.databasemode.Person;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.login.LoginActivity;
import com.pelvivo.smartech.GuideActivity;
import com.pelvivo.smartech.LaunchActivity;
import com.pelvivo.smartech.MainActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MySharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * A new user opening the app from the launcher: the guide, its last page's enter button, the login
 * screen; then a second start (login) and a logged-in start (main screen).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The Robolectric application: it is the context for the preference and database singletons,
     * for BackendStandIn and for every intent that launch() resolves.
     */
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        BackendStandIn.start(app);
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void firstUseGuideThenLogin() {
        Intent guide = launch();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // The 0 default makes a missing FLAG extra fail this check instead of passing unnoticed.
        assertEquals(1, guide.getIntExtra("FLAG", 0));
        // the record screens' symptom chips and common drugs are there from the first start
        assertEquals("Fever", DataBaseUtil.getInstance(app).getAllSymptomInfo().get(0).getName());
        // Both lists are read at index 0, so an empty table fails with an exception rather than
        // passing.
        assertEquals("Ibuprofen", DataBaseUtil.getInstance(app).getAllDrugsInfo().get(0).getName());
        GuideActivity g = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        ViewPager pager = g.findViewById(R.id.myviewpager);
        View enter = g.findViewById(R.id.line_enter);
        assertEquals(4, pager.getAdapter().getCount());
        // Each page is selected in turn and the looper idled so the page-change callback runs. The
        // enter view must be visible on index 3, the last of the four pages, and on no other.
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page);
            idleMainLooper();
            assertEquals("enter shown on page " + page, page == 3, enter.getVisibility() == View.VISIBLE);
        }
        // clickable(enter) returns enter itself if it has a listener, then any clickable
        // descendants; get(0) takes the first in tree order.
        clickable(enter).get(0).performClick();
        Intent next = shadowOf(g).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The guide must both start login and finish itself, so it does not stay under the login
        // screen.
        assertTrue(g.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(R.id.et_phone) instanceof EditText);
        assertTrue(login.findViewById(R.id.et_password) instanceof EditText);
        List<String> buttons = new ArrayList<String>();
        // Every clickable view is cast to TextView, so a clickable view of another type throws
        // here. The expected order follows layout order, because clickable walks children by
        // index.
        for (View b : clickable(login.getWindow().getDecorView())) buttons.add(((TextView) b).getText().toString());
        assertEquals("[" + app.getString(R.string.lb_login) + ", " + app.getString(R.string.lb_forget_pwd) + ", "
                + app.getString(R.string.lb_register) + "]", buttons.toString());

        // first use is over: the next start goes straight to login
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void loggedInStartOpensMain() {
        MySharedPreferences.getInstance(app).saveIsFirstUse(false);
        MySharedPreferences.getInstance(app).saveIsLogined(true);
        // Deleting first leaves exactly the one person saved on the next line, whatever earlier
        // state the database holds.
        DataBaseUtil.getInstance(app).deleteAllPerson();
        DataBaseUtil.getInstance(app).savePerson(new Person(null, 41, "Mia", 1, "2019-03-04", "", "", 0, 5));
        Intent main = launch();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Idling runs the main screen's posted work, so a screen that closes itself after startup
        // is caught by the check below.
        idleMainLooper();
        assertFalse(m.isFinishing());
    }

    /** Opens the manifest's launcher activity and returns the screen it starts; it closes itself. */
    private Intent launch() {
        // The package manager resolves this intent from the manifest's launcher entry; it does not
        // name the activity directly.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        assertTrue(launcher.isFinishing());
        // getNextStartedActivity removes and returns the oldest intent the launcher started, or
        // null if it started none, in which case the caller's getComponent() throws.
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** The views in v's tree that answer a click (the android:onClick buttons). */
    private static List<View> clickable(View v) {
        List<View> found = new ArrayList<View>();
        // An INVISIBLE or GONE view and its whole subtree are skipped, so buttons on hidden pages
        // or panels are not counted.
        if (v.getVisibility() != View.VISIBLE) return found;
        // The parent is added before its children, which gives the preorder that the button-label
        // assertion depends on.
        if (v.hasOnClickListeners()) found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(clickable(((ViewGroup) v).getChildAt(i)));
        return found;
    }
}
