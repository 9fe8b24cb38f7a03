/*
 * Holds app-wide settings as public static fields: the database name, server and download
 * addresses, support mail and feature switches. It also holds mutable state such as mac and the
 * modify and select tags. Any class in the process can read and change these fields.
 */
package com.pelvivo.utils;

public class MyConfig {
    public static String DB_NAME = "com.pelvivo.samrtech.db";
    public static String IP = "http://api.service.example/";
    public static String downloadUrlString = "http://file.service.example/edition.txt";
    // the APK that the update (AboutActivity, MainActivity) has DownloadService fetch
    public static String apkUrlString = "http://file.vendor.example/Tempatch.apk";
    public static String MAIL = "support@vendor.example";
    public static boolean UMENG_SDK_OPEN = true;
    public static boolean bluetoothEnabled = true;

    /**
     * Null until some code assigns it.
     */
    public static String mac;

    public static boolean isModify = false;
    public static int isModify_tag;
    public static int select_tag;
    public static boolean canUse = true;
}
