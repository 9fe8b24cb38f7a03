/*
 * Checks DataBaseUtil's temperature queries against rows saved through saveTempInfo: one user's
 * readings in a time range, the highest reading in a range, and deleting a range. The boundary
 * rows sit one second inside or outside each window, so the asserted lists show that both ends of
 * a range are included and that other users and other days are left alone.
 */
package com.pelvivo.greendaoutils;

import com.pelvivo.databasemode.TempInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The temperature rows as the service saves them ("yyyy-MM-dd HH:mm:ss", °C text) and as the charts
 * read them back: one hour of a user, the day's highest reading, a day cleared before the server's copy.
 */
@RunWith(RobolectricTestRunner.class)
public class TempQueriesTest {

    @Test
    public void hourDayMaximumAndDelete() {
        DataBaseUtil db = DataBaseUtil.getInstance(RuntimeEnvironment.getApplication());
        db.deleteAllTempInfo();
        // Rows at 09:59:59 and 11:00:00 fall one second outside the 10:00 hour. The 39.9 at
        // 09:59:59 is the day's maximum for user 7, while the higher 40.2 (user 8) and 40.5
        // (previous day) must never be picked.
        save(db, 7, "2024-05-01 09:59:59", "39.9");
        save(db, 7, "2024-05-01 10:00:00", "36.8");
        save(db, 7, "2024-05-01 10:30:00", "38.4");
        save(db, 7, "2024-05-01 10:59:59", "37.9");
        save(db, 7, "2024-05-01 11:00:00", "36.5");
        save(db, 8, "2024-05-01 10:15:00", "40.2");
        save(db, 7, "2024-04-30 23:59:59", "40.5");
        // the same reading again (same user and time) is not stored twice
        TempInfo again = new TempInfo(null, 7, "2024-05-01 10:30:00", "38.4", "38.4", 1);
        // The duplicate is recognised from the return value of 0 alone; the hour query below still
        // lists 38.4 only once.
        assertEquals(0, db.saveTempInfo(again));

        List<TempInfo> hour = db.getTempInfoByUserID(7, "2024-05-01 10:00:00", "2024-05-01 10:59:59");
        // Both 10:00:00 and 10:59:59 are included, and the list keeps the time order, which is
        // also the save order.
        assertEquals("[36.8, 38.4, 37.9]", data(hour));
        // A window with no rows yields null, not an empty list.
        assertNull(db.getTempInfoByUserID(7, "2024-05-01 12:00:00", "2024-05-01 12:59:59"));

        TempInfo max = db.getTempInfoMaxHightByUserID(7, "2024-05-01 00:00:00", "2024-05-01 23:59:59");
        assertEquals("39.9", max.getTemData());
        // A user with no rows at all also gets null.
        assertNull(db.getTempInfoMaxHightByUserID(9, "2024-05-01 00:00:00", "2024-05-01 23:59:59"));

        db.deleteTempInfo(7, "2024-05-01 00:00:00", "2024-05-01 23:59:59");
        assertNull(db.getTempInfoByUserID(7, "2024-05-01 00:00:00", "2024-05-01 23:59:59"));
        // Deleting user 7's day keeps user 8's row on that day and user 7's row one second before
        // that day's midnight.
        assertEquals("[40.2]", data(db.getTempInfoByUserID(8, "2024-05-01 00:00:00", "2024-05-01 23:59:59")));
        assertEquals("[40.5]", data(db.getTempInfoByUserID(7, "2024-04-30 00:00:00", "2024-04-30 23:59:59")));
    }

    private static void save(DataBaseUtil db, int userId, String time, String temp) {
        db.saveTempInfo(new TempInfo(null, userId, time, temp, temp, 1));
    }

    private static String data(List<TempInfo> rows) {
        List<String> d = new ArrayList<String>();
        for (TempInfo t : rows) d.add(t.getTemData());
        return d.toString();
    }
}
