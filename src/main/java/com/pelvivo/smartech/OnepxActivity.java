/*
 * Keeps a one-pixel window in the top-left corner that stays open only while the screen is off. It
 * finishes itself in onCreate and onResume when the screen is on, and whenever a "finish activity"
 * broadcast arrives. The wake-lock helpers create, hold and release a single partial wake lock.
 * outputLocalTxt appends a line to a text file on external storage only when the text contains
 * "exit", write permission is granted and storage is mounted.
 */
package com.pelvivo.smartech;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import androidx.core.content.ContextCompat;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.pelvivo.utils.Util;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class OnepxActivity extends BaseActivity {

    private BroadcastReceiver finishReceiver;
    private PowerManager.WakeLock wakeLock = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 在Activity的onCreate中设置一个像素的大小
        Window mWindow = getWindow();
        // Top-left gravity with x and y of 0 pins the window to the screen corner.
        mWindow.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams params = mWindow.getAttributes();
        params.x = 0;
        params.y = 0;
        params.height = 1;
        params.width = 1;
        mWindow.setAttributes(params);
        LogUtils.d("OnepxActivity onCreate   ================");
        // The action name must match the sender's string exactly, spaces included, and any
        // matching broadcast finishes the activity.
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtils.d("OnepxActivity finish   ================");
                OnepxActivity.this.finish();
            }
        };
        // 让1像素Activity监听一个广播，当收到这个广播的时候finish自己
        registerReceiver(finishReceiver, new IntentFilter("finish activity"));

        // 屏幕已点亮则finish
        checkScreenOn("onCreate");

    }

    /**
     * caller is used only in the log line. If the screen is already on, the activity finishes at
     * once.
     */
    private void checkScreenOn(String caller) {
        LogUtils.d("from call method: " + caller);
        PowerManager powerManager = (PowerManager) OnepxActivity.this
                .getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();
        LogUtils.i("isScreenOn: " + isScreenOn);
        if (isScreenOn) {
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.i("===onDestroy===");
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is logged and destruction continues.
        try {
            unregisterReceiver(finishReceiver);
        } catch (IllegalArgumentException e) {
            LogUtils.e("receiver is not resisted: " + e);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the check on resume, so if the screen came on while the activity was in the
        // background it closes now.
        checkScreenOn("onResume");
    }

    /**
     * 申请设备电源锁
     */
    private void acquireWakeLock() {
        // The lock is created only once. PARTIAL_WAKE_LOCK keeps the CPU running while the screen
        // may turn off, and the canonical class name serves as the lock tag.
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) OnepxActivity.this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, OnepxActivity.this.getClass().getCanonicalName());
            if (null != wakeLock) {
                wakeLock.acquire();
                LogUtils.e("电源锁打开: ");
                outputLocalTxt("电源锁释放" + Util.formatTimeLongToString(System.currentTimeMillis()));
            }
        }
    }

    /**
     * 释放设备电源锁
     */
    private void releaseWakeLock() {
        // Releases only a lock that is held, then drops the reference so the next acquireWakeLock
        // builds a new one.
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
            LogUtils.e("电源锁释放: ");
            outputLocalTxt("电源锁释放" + Util.formatTimeLongToString(System.currentTimeMillis()));
        }
    }

    /***
     * 写入输出到本地txt文件中
     */
    private void outputLocalTxt(String info) {
        // 只记录包含exit的信息
        if (!info.contains("exit")) {
            return;
        }

        // 没有写权限则不写入
        if (ContextCompat.checkSelfPermission(OnepxActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String fileName = "ech_upload_info.txt";
        // SD卡已挂载时写入
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            // The path is fixed and absolute; mkdirs creates missing parent folders and its result
            // is not checked.
            File dir = new File("/sdcard/crash/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            FileOutputStream fos = null;
            try {
                info += "\n";
                // Append mode means each call adds one newline-terminated line instead of
                // overwriting the file.
                fos = new FileOutputStream("/sdcard/crash/" + fileName, true);
                fos.write(info.getBytes());
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Close runs in finally even after a write error, and a failed close is only
                // printed.
                if (fos != null) {
                    try {
                        fos.close();
                        fos = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
