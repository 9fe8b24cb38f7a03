package com.pelvivo.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.pelvivo.backend.BackendStandIn;
import com.pelvivo.databasemode.Person;
import com.pelvivo.greendaoutils.DataBaseUtil;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Every activity of the manifest is created and resumed as its callers open it: a missing view in
 * a layout, a view of the wrong type or a missing resource makes it crash.
 */
@RunWith(RobolectricTestRunner.class)
public class EveryActivityTest {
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
    public void everyActivityStarts() throws Exception {
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // A floor on the count keeps the loop from passing while it opens only a few screens or
        // none.
        assertTrue(activities.length >= 40);
        // the monitor and night screens are opened from the main screen of a user who has a person
        DataBaseUtil.getInstance(app).savePerson(new Person(null, 41, "Mia", 1, "2019-03-04", "", "", 0, 5));
        List<String> crashes = new ArrayList<String>();
        for (ActivityInfo info : activities) {
            Intent intent = new Intent().setClassName(app, info.name);
            // the extras their callers give them (AccountActivity, RealyActivity)
            intent.putExtra("verEmail", "ann@example.com");
            intent.putExtra("mac", "");
            try {
                // An entry that is not an Activity throws here and is reported like any other
                // crash.
                Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
                Robolectric.buildActivity(cls, intent).setup();
                // Running the posted work inside the try makes crashes from handlers posted in
                // onCreate or onResume count for this screen.
                idleMainLooper();
            } catch (Throwable e) {
                // The innermost cause is the original failure; the outer throwables only wrap it.
                Throwable root = e;
                while (root.getCause() != null) root = root.getCause();
                StackTraceElement at = null;
                // The first frame in the app's own packages points at the code or layout to look
                // at; it stays null when there is none.
                for (StackTraceElement s : root.getStackTrace())
                    if (s.getClassName().startsWith("com.pelvivo") || s.getClassName().startsWith("com.zbar")) {
                        at = s;
                        break;
                    }
                crashes.add(info.name + ": " + root + " at " + at);
            }
        }
        // Comparing the joined list with "" prints every crashing screen at once, not only the
        // first.
        assertEquals("", String.join("\n", crashes));
    }
}
