// Stand-in for Umeng analytics' com.umeng.analytics.MobclickAgent (the SDK is not served here; its jar
// does not load on the JVM): page-time statistics, logged only.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    public static void onResume(Context context) {
        Log.d("MobclickAgent", "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d("MobclickAgent", "onPause " + context.getClass().getName());
    }
}
