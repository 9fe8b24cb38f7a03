package com.pelvivo.greendaoutils;

import com.pelvivo.databasemode.CoolingRecordInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Medicine (type 0) and cooling (type 1) records as the screens store them (doseTime "yyyy-MM-dd HH:mm")
 * and read them: one hour of the chart, a whole day of the calendar, by type; a day's rows replaced.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordQueriesTest {

    @Test
    public void recordsByHourDayAndType() {
        // DataBaseUtil is a single shared instance, so rows left by other tests are cleared first;
        // otherwise they would show up in the lists compared below.
        DataBaseUtil db = DataBaseUtil.getInstance(RuntimeEnvironment.getApplication());
        db.deleteAllCoolingRecordInfo();
        // User 8's row at 10:20 lies inside the hour, so it shows the filter is by user. 11:00 and
        // the 2 May midnight row sit just past the hour and day bounds.
        db.saveCoolingRecordInfoMore(Arrays.asList(
                record(7, 0, "2024-05-01 00:00"),
                record(7, 0, "2024-05-01 10:00"),
                record(7, 1, "2024-05-01 10:45"),
                record(7, 1, "2024-05-01 11:00"),
                record(8, 0, "2024-05-01 10:20"),
                record(7, 0, "2024-05-02 00:00")));

        // Both bounds are inclusive here: 10:00 is in and 11:00 is out. The expected order is also
        // the save order.
        assertEquals("[2024-05-01 10:00, 2024-05-01 10:45]",
                times(db.getCoolingRecordInfo(7, "2024-05-01 10:00:00", "2024-05-01 10:59:59")));
        // A range with no rows gives null, not an empty list, so callers must check for null
        // before iterating.
        assertNull(db.getCoolingRecordInfo(7, "2024-05-01 12:00:00", "2024-05-01 12:59:59"));
        String day = "[2024-05-01 00:00, 2024-05-01 10:00, 2024-05-01 10:45, 2024-05-01 11:00]";
        // The day window takes that day's 00:00 row and leaves out the next day's 00:00 row.
        assertEquals(day, times(db.getCoolingRecordInfo(7, "2024-05-01 00:00:00", "2024-05-01 23:59:59")));

        // This query takes its bounds without seconds ("yyyy-MM-dd HH:mm"), the stored doseTime
        // form, unlike getCoolingRecordInfo.
        assertEquals("[2024-05-01 00:00, 2024-05-01 10:00]",
                times(db.getCoolingRecordInfoByType(7, 0, "2024-05-01 00:00", "2024-05-01 23:59")));
        assertEquals("[2024-05-01 10:45, 2024-05-01 11:00]",
                times(db.getCoolingRecordInfoByType(7, 1, "2024-05-01 00:00", "2024-05-01 23:59")));

        // reloading a day from the server deletes its rows first, then saves the server's copy
        db.deleteCoolingRecordInfo(7, "2024-05-01 00:00:00", "2024-05-01 23:59:59");
        assertNull(db.getCoolingRecordInfo(7, "2024-05-01 00:00:00", "2024-05-01 23:59:59"));
        // The delete is limited to one user and one range: user 8's row and user 7's 2 May row
        // both survive.
        assertEquals(1, db.getCoolingRecordInfo(8, "2024-05-01 00:00:00", "2024-05-01 23:59:59").size());
        assertEquals(1, db.getCoolingRecordInfo(7, "2024-05-02 00:00:00", "2024-05-02 23:59:59").size());
    }

    /** The server gives createTime = doseTime for a new record. */
    private static CoolingRecordInfo record(int userId, int type, String time) {
        // substring(0, 10) takes the date part, e.g. "2024-05-01" from "2024-05-01 10:45".
        return new CoolingRecordInfo(null, userId, 1, type, time, time.substring(0, 10), time, time, "", "", "");
    }

    /**
     * Throws on a null list, so empty results are checked with assertNull on the query itself.
     */
    private static String times(List<CoolingRecordInfo> rows) {
        List<String> t = new ArrayList<String>();
        for (CoolingRecordInfo r : rows) t.add(r.getDoseTime());
        return t.toString();
    }
}
