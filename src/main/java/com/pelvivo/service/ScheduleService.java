/*
 * Job that restarts MyService when it is not running. The check looks the service up by its fully
 * qualified class name, so that string must change along with the class. When it starts the
 * service, it calls jobFinished with a reschedule requested, so the job runs again. onStartJob
 * returns false either way, telling the scheduler no work continues in the background.
 */
package com.pelvivo.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pelvivo.utils.Util;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScheduleService extends JobService {

    private static final String TAG = "ScheduleService";

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "onStartJob(): params = [" + params + "]"+ "pid"+android.os.Process.myPid());
        outputLocalTxt("进入onStartJob"+ Util.formatTimeLongToString(System.currentTimeMillis())+"pid"+android.os.Process.myPid()+"\n");

        if (!Util.isServiceRunning(getApplicationContext(), "com.pelvivo.service.MyService")) {// 监测服务是否启动
            Intent service = new Intent(this, MyService.class);
            // 8.0+
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                startForegroundService(service);
            }else{
                startService(service);
            }
            Log.i("HttpWork", "启动完毕startService");
            outputLocalTxt("onStartJob启动完毕startService"+Util.formatTimeLongToString(System.currentTimeMillis()));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                jobFinished(params,true);
            }
        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "onStopJob(): params = [" + params + "]");
        // Returning false asks the scheduler not to retry a stopped job.
        return false;
    }

    private void outputLocalTxt(String log) {
    }
}
