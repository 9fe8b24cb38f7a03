// Stand-in for JPush's cn.jpush.android.api.JPushInterface (the SDK is not served here): the members
// the app calls, plus the names of the broadcast a push arrives as (the app's receiver MyJpush reads
// the alert text under EXTRA_ALERT). There is no push server here: setAliasAndTags records the alias
// and reports success.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Set;

public class JPushInterface {

    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

    private static boolean debugMode;
    /** The alias the app last set. */
    public static String alias;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        if (debugMode) {
            Log.d("JPushInterface", "init " + context.getPackageName());
        }
    }

    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        JPushInterface.alias = alias;
        if (debugMode) {
            Log.d("JPushInterface", "alias " + alias + " tags " + tags);
        }
        if (callback != null) {
            // Calls back at once, always with 0, unlike JPush, which reports its server's result
            // later.
            callback.gotResult(0, alias, tags);
        }
    }
}
