package com.pelvivo.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Patterns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Util {

    /**
     * True when the phone has a connected network.
     */
    public static boolean hasNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null means no network at all; a network that is still connecting gives false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Pads to two digits, for example 3 gives "03" and 12 gives "12".
     */
    public static String twoDigits(int value) {
        // Wider values are not cut, so 123 gives "123" and -3 gives "-3".
        return String.format("%02d", value);
    }

    public static double centigradeToFahrenheit(double centigrade) {
        // Multiplying first: 37 gives 333 / 5 + 32 = 98.6, give or take the last bit of a double.
        return centigrade * 9 / 5 + 32;
    }

    public static double fahrenheitToCentigrade(double fahrenheit) {
        // 98.6 gives 66.6 * 5 / 9 = 37.0, give or take the last bit of a double.
        return (fahrenheit - 32) * 5 / 9;
    }

    /**
     * Rounds half up to one decimal, for example 98.60000000000001 gives 98.6.
     */
    public static double roundToOneDecimal(double value) {
        // Double.toString gives the shortest decimal, so 0.15 rounds to 0.2. new BigDecimal(0.15)
        // would see 0.1499999… and give 0.1.
        return new BigDecimal(Double.toString(value)).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * "yyyy-MM-dd HH:mm:ss"; callers take substring(0, 16) for "yyyy-MM-dd HH:mm".
     */
    public static String formatTimeLongToString(long time) {
        // A new format is made on each call because SimpleDateFormat is not thread-safe. It uses
        // the default time zone and locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /**
     * "yyyy-MM-dd".
     */
    public static String formatTimeYMD(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }

    /**
     * The hour of the day, 0-23.
     */
    public static int formatTimeByHH(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // HOUR_OF_DAY runs 0-23 in the default time zone; HOUR would give 0-11.
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * The minute of the hour, 0-59.
     */
    public static int formatTimeM(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.MINUTE);
    }

    /**
     * Days in the month; month runs 1-12.
     */
    public static int getMonthDays(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear drops the current time, so only year, month and day count. The month - 1 is needed
        // because Calendar months start at 0: getMonthDays(2024, 2) = 29.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Writes bitmap as PNG to the public Pictures folder as "name.png" and returns the file's path.
     */
    public static String saveImage(Bitmap bitmap, String name) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // This creates the folder on first use; an existing folder is left as it is.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    public static boolean hasSdcard() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isEmailNo(String email) {
        // The whole string must match, so a leading or trailing space fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The phone's ANDROID_ID, sent as the login's deviceToken; "" when the phone has none.
     */
    public static String getPhoneID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Callers always get a string, never null.
        return id == null ? "" : id;
    }

    /**
     * The phone model, for example "Pixel 7".
     */
    public static String getVerDevice(Context context) {
        return Build.MODEL;
    }

    /**
     * Appended to log fields: "(Android 15;Google Pixel 7;1.0)" with the app's version name last.
     */
    public static String getOSInfo(Context context) {
        return "(Android " + Build.VERSION.RELEASE + ";" + Build.MANUFACTURER + " " + Build.MODEL + ";"
                + getAppVersionName(context) + ")";
    }

    /**
     * True when this app's process is the foreground process.
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // No process list is treated as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named exactly as the package counts, so a ":name" secondary process
            // does not.
            if (process.processName.equals(context.getPackageName())
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * The versionCode of this app, 0 if it cannot be read.
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The versionName of this app, "" if it cannot be read.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * True when a service with this class name is running.
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; className must be the fully qualified
        // name.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services) {
            if (service.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the "HHmm" strings ascending in place and returns the same list.
     */
    public static List<String> sortAscending(ArrayList<String> list) {
        // String order equals time order only for zero-padded four-digit values: "0930" < "1405",
        // but "930" would sort after "1405".
        Collections.sort(list);
        return list;
    }
}
