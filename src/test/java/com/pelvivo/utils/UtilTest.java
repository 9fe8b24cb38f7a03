package com.pelvivo.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/**
 * The time strings the screens build queries and labels from, and the °C/°F conversions of the
 * readings shown and of the threshold sent to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void timeFormats() {
        Calendar c = Calendar.getInstance();
        // Clears the milliseconds and every field not set below, so the formatted results are
        // exact.
        c.clear();
        c.set(2024, Calendar.MARCH, 5, 7, 4, 9);
        long t = c.getTimeInMillis();
        assertEquals("2024-03-05 07:04:09", Util.formatTimeLongToString(t));
        assertEquals("2024-03-05", Util.formatTimeYMD(t));
        assertEquals(7, Util.formatTimeByHH(t));
        assertEquals(4, Util.formatTimeM(t));
        // an hour's query bounds: date + " " + twoDigits(i) + ":00:00"
        assertEquals("09", Util.twoDigits(9));
        // the calendar's month length, month 1-12 as parsed from "yyyy-MM"
        assertEquals(29, Util.getMonthDays(2024, 2));
        assertEquals(28, Util.getMonthDays(2023, 2));
        // reminder times "HHmm" in day order
        assertEquals(Arrays.asList("0730", "1200", "2045"), Util.sortAscending(new ArrayList<String>(Arrays.asList("2045", "0730", "1200"))));
    }

    @Test
    public void celsiusFahrenheit() {
        // a reading shown in °F: Util.roundToOneDecimal(Util.centigradeToFahrenheit(t)), rounded half up
        assertEquals(101.3, Util.roundToOneDecimal(Util.centigradeToFahrenheit(38.5)), 0);
        // the °F threshold sent to the server in °C (Activity_3.uploadSetting)
        assertEquals(38.0, Util.roundToOneDecimal(Util.fahrenheitToCentigrade(100.4)), 0);
    }
}
