/*
 * Process-wide setup and shared state. onCreate initialises the sharing SDK, the JPush client and
 * the BLE manager once per process; activities then reach the device list and orientation flag by
 * casting getApplication(). openWorkManager schedules a background job, the wake-lock pair keeps
 * the CPU awake, and outputLocalTxt appends lines to a text file on external storage.
 */
package com.pelvivo.smartech;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.clj.fastble.BleManager;
import com.pelvivo.manage.SwDeviceNew;
import com.pelvivo.service.ScheduleService;
import com.lidroid.xutils.util.LogUtils;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class HBApplication extends Application {
	public boolean IsHorzonta = false;
	/**
	 * MonitorActivity reads slots 0 to 2 of this list, each entry's userId and musicPlayer, so it
	 * must be filled before that screen checks alarms.
	 */
	public List<SwDeviceNew> swDevicesList;
	private PowerManager.WakeLock wakeLock = null;

	public void onCreate() {
		super.onCreate();
		// 初始化友盟
		UMShareAPI.get(this);
		// 初始化JPUSH
		try {
			JPushInterface.setDebugMode(true);
			// Wrapped in a try so a push setup failure cannot stop onCreate before the BLE manager
			// is initialised.
			JPushInterface.init(this);
		} catch (Exception e) {
		}
		
		BleManager.getInstance().init(this);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void openWorkManager() {
		JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Cancelling id 1011 first drops any pending run of the same job before it is rebuilt.
		scheduler.cancel(1011);

		JobInfo.Builder builder = new JobInfo.Builder(1011, new ComponentName(getPackageName(), ScheduleService.class.getName()));

		// A persisted job survives reboot; the platform requires the boot-completed permission for
		// this.
		builder.setPersisted(true);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		// Both conditions must hold: the device must be charging and have some network.
		builder.setRequiresCharging(true);
		// Android 7.0 及以上
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// From Android 7.0 periodic jobs run at most every 15 minutes, so there the job is a
			// one-off with a 60 000 ms deadline and a 30 000 ms linear backoff; older releases get
			// a 60 000 ms period instead.
			builder.setOverrideDeadline(60 * 1000);
			builder.setBackoffCriteria(30 * 1000, JobInfo.BACKOFF_POLICY_LINEAR);
		}
		else {
			builder.setPeriodic(60 * 1000);
		}

		int result = scheduler.schedule(builder.build());
		// schedule returns 1 on success and 0 on failure, so only failure is logged.
		if (result <= 0) {
			Log.w("ZalvaZo_Api_Wrist_Android", "JobScheduler 启动错误！");
		}
	}

	private void acquireWakeLock() {
		// Created only once; repeated calls while the field is set do nothing, so the lock is
		// never acquired twice.
		if (wakeLock == null) {
			PowerManager mPowerManager =(PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, this.getClass().getCanonicalName());
			
			if (null != wakeLock) {
				wakeLock.acquire();
				LogUtils.e("电源锁打开: ");
				
			}
		}
	}

	private void releaseWakeLock() {
		if (null != wakeLock && wakeLock.isHeld()) {
			wakeLock.release();
			// Clearing the field lets the next acquireWakeLock create a new lock.
			wakeLock = null;
			LogUtils.e("电源锁释放: ");
		}
	}
	
	/*
	 * 写入txt文件到本地
	 */
	private void outputLocalTxt(String json) {
		// 判断写权限
		if (ContextCompat.checkSelfPermission(HBApplication.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Without write permission the line is silently dropped.
			return;
		}

		// 判断SD卡是否存在
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		if (sdCardExist) {
			File crashDir = new File("/sdcard/crash/");
			if (!crashDir.exists()) {
				crashDir.mkdirs();
			}
		}
		else {
			// 没有SD卡，直接退出
			return;
		}
		FileOutputStream fos = null;
		try {
			json += "\n";
			String fileName = "/sdcard/crash/" + "ech_upload_info.txt";
			// Opened in append mode and the line gets a newline first, so each call adds exactly
			// one line to the file.
			fos = new FileOutputStream(fileName, true);
			fos.write(json.getBytes());
			fos.flush();
			fos.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Closing again here covers the case where write throws before the close inside the
			// try.
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
