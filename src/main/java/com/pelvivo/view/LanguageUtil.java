/*
 * Compares the current locale string with the one saved last time in private preferences. On a
 * change it restarts the app at the screen it is given, with a cleared task. Example: saved
 * "zh_CN" and now "en_US" stores "en_US", restarts, and returns true. With nothing saved, it only
 * stores the locale.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * 系统语言切换后从启动页重新进入应用
 */
public class LanguageUtil {
	private static final String PREFS_NAME = "language";
	private static final String KEY_LANGUAGE = "language";

	/**
	 * 记录当前语言；与上次记录的不同时，清空任务栈并打开 launchClass，关闭当前界面。
	 *
	 * @return true 表示语言已变化并已重启
	 */
	public static boolean isLanguageChanged(Activity activity, Class<?> launchClass) {
		String current = activity.getResources().getConfiguration().locale.toString();
		SharedPreferences preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String saved = preferences.getString(KEY_LANGUAGE, null);
		if (current.equals(saved)) {
			return false;
		}
		// commit writes synchronously, so the new locale is saved before the restart. Without
		// this, the next launch would detect the same change again.
		preferences.edit().putString(KEY_LANGUAGE, current).commit();
		// 第一次记录，不算切换
		if (saved == null) {
			return false;
		}
		Intent intent = new Intent(activity, launchClass);
		// NEW_TASK with CLEAR_TASK removes every old activity still showing the previous language.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
		return true;
	}
}
