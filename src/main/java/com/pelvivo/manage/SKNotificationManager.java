/*
 * Posts a high-priority notification whose tap opens MainActivity the way the launcher would.
 * showNotification fills a NotificationCompat builder, then picks the posting path by API level:
 * from Android O it registers the high-importance channel and posts under one fixed id, so each
 * call replaces the previous notification; below O it posts under a time-derived id, so
 * notifications accumulate.
 */
package com.pelvivo.manage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import androidx.core.app.NotificationCompat;

import com.pelvivo.smartech.R;
import com.pelvivo.smartech.MainActivity;

public class SKNotificationManager {

    /**
     * The builder and the channel created in showNotification must share this id; on Android O and
     * later a notification posted to a channel that does not exist is not shown.
     */
    private static final String PUSH_CHANNEL_ID = "SmartECH_ID";
    private static final String PUSH_CHANNEL_NAME = "SmartECH_Name";
    /**
     * Fixed id used from Android O on, so a later notification overwrites the earlier one instead
     * of adding a second.
     */
    private static final int PUSH_NOTIFICATION_ID = (0x0001);
    private static int notification_id = 0;
    private static NotificationManager notificationManager = null;
    private static PowerManager.WakeLock wl = null;
    private static PowerManager pm = null;
    /**
     * 构建通知
     *
     * @param title  通知标题
     * @param content 通知显示内容
     */
    public static void showNotification(Context context,String title, String content ,int iconId ,boolean cancel,int priority) {
        NotificationCompat.Builder builder;

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setClass(context,MainActivity.class);
        // NEW_TASK lets the intent start an activity from a non-activity context;
        // RESET_TASK_IF_NEEDED plus the launcher category bring the existing task forward as a
        // launcher tap does.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The request code comes from uptime, so each call makes a distinct PendingIntent rather
        // than FLAG_UPDATE_CURRENT rewriting one shared with earlier notifications.
        PendingIntent piIntent = PendingIntent.getActivity(context,(int)SystemClock.uptimeMillis(),
                notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context,PUSH_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ech_ic_launcher) //设置顶部小图标
                .setTicker(context.getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title) //设置标题
                .setContentText(content) //设置通知内容
                .setAutoCancel(true) //点击跳转后消失
                .setContentIntent(piIntent)
                .setDefaults(Notification.DEFAULT_ALL)//向通知添加声音、闪灯和振动效果
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)//设置该通知优先级
                .setLights(Color.GREEN, 1000, 2000)
                .setChannelId(PUSH_CHANNEL_ID);

        //获取NotificationManager创建通知
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //发送一条消息
        Notification notification = builder.build();
        // Casting milliseconds to int keeps only the low 32 bits, so the id can be negative; it is
        // used only below Android O.
        int notificationId = (int) System.currentTimeMillis();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;//取消已点击
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel;
            mChannel = new NotificationChannel(PUSH_CHANNEL_ID,
                    PUSH_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(mChannel);
            manager.notify(PUSH_NOTIFICATION_ID, builder.build());
        } else {
            manager.notify(notificationId, notification);
        }
    }
}
