/*
 * A process-wide singleton that holds the application context. startActivity opens OnepxActivity
 * in a new task, and finishActivity broadcasts the "finish activity" action, which closes that
 * activity.
 */
package com.pelvivo.utils;

import android.content.Context;
import android.content.Intent;

import com.pelvivo.smartech.OnepxActivity;

/**
 * 1像素保活：锁屏时打开 OnepxActivity，亮屏时关闭它。
 */
public class ScreenManager {
	private static ScreenManager instance;
	private Context context;

	private ScreenManager(Context context) {
		// Keeping the application context means the long-lived singleton never holds on to the
		// activity it was first called from.
		this.context = context.getApplicationContext();
	}

	public static synchronized ScreenManager getInstance(Context context) {
		if (instance == null) {
			instance = new ScreenManager(context);
		}
		return instance;
	}

	/** 锁屏时启动1像素Activity */
	public void startActivity() {
		Intent intent = new Intent(context, OnepxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** 亮屏时关闭1像素Activity：OnepxActivity 收到此广播后 finish 自己 */
	public void finishActivity() {
		context.sendBroadcast(new Intent("finish activity"));
	}
}
