/*
 * Receives push broadcasts and passes on any non-empty alert text as a new broadcast with action
 * "jpush" and a "message" extra. The broadcast is limited to this app's own package.
 */
package com.pelvivo.smartech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

/**
 * 自定义广播接收器，用于接收推送过来的消息
 */
public class MyJpush extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		//把intent的action设置成jpush
		intent.setAction("jpush");
		
		Bundle bundle = intent.getExtras();
		
		//此处把推送内容取出来供页面使用
		String message = bundle.getString("cn.jpush.android.ALERT");

		// Empty or missing alerts are dropped, so nothing is broadcast for them.
		if (!TextUtils.isEmpty(message)) {
			Log.e("MyJpush", "message = " + message);
			Intent newIntent = new Intent("jpush");
			newIntent.putExtra("message", message);
			// Setting the package means only receivers inside this app get the broadcast.
			newIntent.setPackage(context.getPackageName());
			
			//发送带Action = jpush 的广播，自定义的接收器可以接收到该广播
			context.sendBroadcast(newIntent);
		}

	}
}
