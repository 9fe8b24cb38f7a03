/*
 * Opens the settings screen where the user lets this app start by itself. Build.MANUFACTURER picks
 * the screen: most makers get an explicit activity by component name, and one gets an action plus
 * this app's package name. When the maker is not listed, or the chosen screen does not resolve on
 * the phone, the app's own details page in system settings opens instead. Any exception from
 * starting the screen is logged rather than thrown.
 */
package com.pelvivo.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * 跳转到各厂商的“自启动/受保护应用”设置界面，找不到时打开本应用的详情设置页。
 */
public class MobileInfoUtils {

	public static void jumpStartInterface(Context context) {
		Intent intent = new Intent();
		// The flag is needed because the context may not be an activity, for example a service or
		// the application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName componentName = null;
		String manufacturer = Build.MANUFACTURER;
		// The match is exact and case-sensitive, so a value spelled differently leaves
		// componentName null and falls through to the details page.
		if (manufacturer.equals("Xiaomi")) {
			componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
		} else if (manufacturer.equals("Letv")) {
			componentName = new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
		} else if (manufacturer.equals("samsung")) {
			componentName = new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity");
		} else if (manufacturer.equals("HUAWEI")) {
			componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
		} else if (manufacturer.equals("vivo")) {
			componentName = ComponentName.unflattenFromString("com.iqoo.secure/.safeguard.PurviewTabActivity");
		} else if (manufacturer.equals("Meizu")) {
			// This branch sets no component; the action alone names the screen, which is why the
			// fallback test below also checks getAction.
			intent.setAction("com.meizu.safe.security.SHOW_APPSEC");
			intent.putExtra("packageName", context.getPackageName());
		} else if (manufacturer.equals("OPPO")) {
			componentName = ComponentName.unflattenFromString("com.coloros.safecenter/.startupapp.StartupAppListActivity");
		} else if (manufacturer.equals("ulong")) {
			componentName = ComponentName.unflattenFromString("com.yulong.android.coolsafe/.ui.activity.autorun.AutoRunListActivity");
		}
		if (componentName != null) {
			intent.setComponent(componentName);
		}
		// 未知厂商，或厂商界面不存在时，打开应用详情
		if ((componentName == null && intent.getAction() == null)
				|| intent.resolveActivity(context.getPackageManager()) == null) {
			// The fallback is reached either with nothing chosen, or when resolveActivity finds no
			// activity for the maker intent on this firmware.
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Even an intent that resolved can fail to start, so the call is wrapped and the failure
		// only logged.
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e("MobileInfoUtils", "jumpStartInterface: " + e);
		}
	}
}
