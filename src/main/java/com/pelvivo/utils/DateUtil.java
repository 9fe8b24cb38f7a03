/*
 * Turns compact yyyyMMdd date strings into dash-separated text for display. Both methods build new
 * formatters on each call and return an empty string when parsing fails.
 */
package com.pelvivo.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    /**
     * Example: "20240305" gives "03-05". A parse failure is printed and "" is returned, so the
     * caller gets no exception.
     */
    public static String formatDateToMD(String date){
        String dateStr = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd");
        try {
            Date date1 = sdf.parse(date);
            dateStr = sdf1.format(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateStr;
    }
    public static String formatDateToYMD(String date){
        String dateStr = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // Keeps the year: "20240305" gives "2024-03-05".
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date1 = sdf.parse(date);
            dateStr = sdf1.format(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateStr;
    }
}
