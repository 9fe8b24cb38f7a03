/*
 * Reacts to Bluetooth connection-state broadcasts by starting MyService and appending a
 * timestamped line with the new state to a log file on external storage. Any other action only
 * produces the log line at the top of onReceive.
 */
package com.pelvivo.service;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import androidx.core.content.ContextCompat;
import android.util.Log;

import com.pelvivo.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * @Description 监测蓝牙状态的广播
 */
public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 这里得到蓝牙信息
        Log.i("MyBroadcastReceiver", "蓝牙状态改变");
        if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            // -1 is the fallback when the broadcast carries no state extra.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);

            // Android 8.0+ blocks a plain startService from the background, so
            // startForegroundService is used there, and the started service then has to call
            // startForeground promptly.
            Intent serviceIntent = new Intent(context, MyService.class);
            // 8.0+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            outputLocalTxt("蓝牙状态改变BroadcastReceiver" + Util.formatTimeLongToString(System.currentTimeMillis()) + "state:" + state, context);

            Log.i("MyBroadcastReceiver", "蓝牙状态改变" + state);
        }
    }

    private void outputLocalTxt(String log, Context context) {

        // Without write permission nothing is logged and no error is raised.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The line is written only while external storage is mounted; otherwise the call does
        // nothing.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = "/sdcard/crash/";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            FileOutputStream fos = null;
            String txt_name = "ech_upload_info.txt";
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(log + "\n");
                // The true flag opens the file in append mode, so each call adds one line.
                fos = new FileOutputStream(path + txt_name, true);
                fos.write(sb.toString().getBytes());
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
