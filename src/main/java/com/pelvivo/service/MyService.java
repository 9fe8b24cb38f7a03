/*
 * onCreate starts the service in the foreground, registers the control receiver and posts the
 * per-second tick; onStartCommand builds the slots once and later retries their links. Patch
 * events arrive in onConnectChanged and onData, which store values and send slot broadcasts with
 * the slot index in SELECT_TAG. The tick drives day-change broadcasts, the minute's reminders and,
 * while isQR is set, the nearest-patch scan, whose progress is kept in the static qrflag. The tick
 * and the scan timeout run on handler, which is on the main thread because a service is created
 * there.
 */
package com.pelvivo.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;

import com.pelvivo.ble.SWDevice;
import com.pelvivo.databasemode.AlarmInfo;
import com.pelvivo.databasemode.Patchs;
import com.pelvivo.databasemode.TempInfo;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.manage.SwDeviceNew;
import com.pelvivo.smartech.HBApplication;
import com.pelvivo.smartech.MainActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Live monitoring in the foreground: the three device slots of HBApplication.swDevicesList, their
 * patches' links and reports, the alarms, the medicine reminders, the day change and the "find my
 * patch" scan. Readings go to the slot's prefs ("temp", ℃) and the TempInfo table before the
 * broadcast; receivers read them from there.
 */
public class MyService extends Service implements SWDevice.Listener {

    /**
     * Intent extras: slot index, user id, control code for receiver, reminder text and the nearest
     * patch's address.
     */
    public static final String SELECT_TAG = "com.pelvivo.service.SELECT_TAG";
    public static final String USERID_TAG = "com.pelvivo.service.USERID_TAG";
    public static final String VALUE_TAG = "com.pelvivo.service.VALUE_TAG";
    public static final String ALARMCONTENT = "com.pelvivo.service.ALARMCONTENT";
    public static final String QR_INFO = "com.pelvivo.service.QR_INFO";

    /**
     * ACTION_MYSERVICE and ACTION_TEMPMODECHANGE are received here; the device, alarm, midnight
     * and QR_CODE actions are sent from here.
     */
    public static final String ACTION_DEVICETEMP = "com.pelvivo.service.ACTION_DEVICETEMP";
    public static final String ACTION_CONNECTED = "com.pelvivo.service.ACTION_CONNECTED";
    public static final String ACTION_DISCONNECTED = "com.pelvivo.service.ACTION_DISCONNECTED";
    public static final String ACTION_REMOVEDEVICE = "com.pelvivo.service.ACTION_REMOVEDEVICE";
    public static final String ACTION_NAMEUPDATE = "com.pelvivo.service.ACTION_NAMEUPDATE";
    public static final String TEMPFAULT = "com.pelvivo.service.TEMPFAULT";
    public static final String LOWBATTERY = "com.pelvivo.service.LOWBATTERY";
    public static final String High = "com.pelvivo.service.High";
    public static final String FALLOFF = "com.pelvivo.service.Low";
    public static final String INIT = "com.pelvivo.service.INIT";
    public static final String ACTION_MIDNIGHT = "com.pelvivo.service.ACTION_MIDNIGHT";
    public static final String SCREEN_SHOT = "com.pelvivo.service.SCREEN_SHOT";
    public static final String ACTION_TEMPMODECHANGE = "com.pelvivo.service.ACTION_TEMPMODECHANGE";
    public static final String ACTION_MYSERVICE = "com.pelvivo.service.ACTION_MYSERVICE";
    public static final String QR_CODE = "com.pelvivo.service.QR_CODE";

    /** Set while FindQRActivity is open: the service then reports the nearest patch. */
    public static boolean isQR = false;
    /** 0 = find the nearest patch, 1 = scanning, 2 = reported (FindQRActivity sets 0 again). */
    public static int qrflag = 0;

    /** Battery level (%) at or under which LOWBATTERY is sent. */
    public static final int LOW_BATTERY = 20;
    /** The scan record of a patch holds this (hex), as FindQRActivity checks. */
    public static final String PATCH_MARK = "060106B";
    /**
     * Tick period and one scan's length, in milliseconds.
     */
    static final long TICK = 1000;
    static final long QR_SCAN_TIME = 5000;

    HBApplication application;
    DataBaseUtil dataBaseUtil;
    MySharedPreferences mySharedPreferences;
    /**
     * Alarm threshold in the display unit; reloaded with metric by readTempMode.
     */
    double wainTemp;
    /**
     * 0 means Celsius, as onData reads it.
     */
    int metric;
    /**
     * Per slot, whether the last reading was at or over the threshold, so the alarm rings only on
     * a rise.
     */
    boolean[] highTemp = new boolean[3];
    List<AlarmInfo> alarmInfos;
    String lastDay;
    /**
     * Starts null, so the first tick checks the reminders for the current minute.
     */
    String lastMinute;
    /**
     * Loudest matching patch heard in the current scan, null until one matches.
     */
    ScanResult nearest;
    final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist from Android 8 before startForeground, and its id must match the
        // builder's.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("SmartECH_ID", "SmartECH_Name", NotificationManager.IMPORTANCE_HIGH));
        }
        startForeground(1, new NotificationCompat.Builder(this, "SmartECH_ID")
                .setSmallIcon(R.drawable.ech_ic_launcher)
                .setContentTitle(getString(R.string.app_name)).build());

        application = (HBApplication) getApplication();
        application.openWorkManager();
        dataBaseUtil = DataBaseUtil.getInstance(this);
        mySharedPreferences = MySharedPreferences.getInstance(this);
        // Threshold and reminders are loaded before any reading or tick can use them.
        readTempMode();
        alarmInfos = dataBaseUtil.loadAllCheckedAlarmInfo();
        // tick compares this day string with the start of the full time string, so both must share
        // the same day format.
        lastDay = Util.formatTimeYMD(System.currentTimeMillis());

        IntentFilter filter = new IntentFilter(ACTION_MYSERVICE);
        filter.addAction(ACTION_TEMPMODECHANGE);
        registerReceiver(receiver, filter);
        handler.post(tick);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The list lives in the application object, so a restarted service in the same process
        // keeps its slots.
        if (application.swDevicesList == null) {
            createSlots();
        } else {
            // A Bluetooth change (MyBroadcastReceiver) lands here: links down are tried again.
            for (SwDeviceNew device : application.swDevicesList) {
                // justConnect does nothing for a slot with no device, a link that is open or
                // pending, or after remove().
                device.justConnect();
            }
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        // Stops the tick and any pending scan timeout.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Three slots, userId -1 when free. Each patch of the Patchs table goes to the slot whose prefs
     * hold its code, else to a free slot (whose prefs then take it), and is connected.
     */
    void createSlots() {
        application.swDevicesList = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            SwDeviceNew device = new SwDeviceNew(this, i);
            // select_tag is the slot index that onData and onConnectChanged broadcast.
            device.listener = this;
            application.swDevicesList.add(device);
        }
        List<Patchs> patchsList = dataBaseUtil.loadAllPatchs();
        if (patchsList == null) {
            return;
        }
        // First pass: a patch goes back to the slot whose prefs hold its code, so it keeps its
        // slot across restarts.
        for (Patchs patchs : patchsList) {
            for (int i = 0; i < 3; i++) {
                if (patchs.getPatchId().equals(MySharedPreferences.getInstance(this, i).getPathsID())) {
                    bindSlot(i, patchs);
                    break;
                }
            }
        }
        // Second pass: each patch not yet placed by user id takes the first free slot. With slot 1
        // bound, the next two go to 0 and 2, and a further one stops the loop.
        for (Patchs patchs : patchsList) {
            if (slotOf(patchs.getUserId()) != -1) {
                continue;
            }
            int slot = slotOf(-1);
            if (slot == -1) {
                break;
            }
            // Stored so the first pass finds this patch here next time.
            MySharedPreferences.getInstance(this, slot).savePathsID(patchs.getPatchId());
            MySharedPreferences.getInstance(this, slot).saveBluAdress(patchs.getPatchMac());
            bindSlot(slot, patchs);
        }
    }

    /**
     * First slot whose userId matches, else -1; slotOf(-1) finds a free slot.
     */
    int slotOf(int userId) {
        for (int i = 0; i < 3; i++) {
            if (application.swDevicesList.get(i).userId == userId) {
                return i;
            }
        }
        return -1;
    }

    void bindSlot(int slot, Patchs patchs) {
        SwDeviceNew device = application.swDevicesList.get(slot);
        // Setting userId marks the slot as taken for slotOf.
        device.userId = patchs.getUserId();
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        device.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(patchs.getPatchMac()));
        // Clears any earlier remove(), so the link is reconnected after drops.
        device.connectGatt();
    }

    void readTempMode() {
        // The threshold is stored as text; both values are read again only here, in onCreate and
        // on ACTION_TEMPMODECHANGE.
        wainTemp = Double.parseDouble(mySharedPreferences.getWainTemp());
        metric = mySharedPreferences.getMetric();
    }

    void sendSlot(String action, int slot) {
        // Receivers read the value itself from that slot's prefs.
        sendBroadcast(new Intent(action).putExtra(SELECT_TAG, slot));
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_TEMPMODECHANGE.equals(intent.getAction())) {
                readTempMode();
                return;
            }
            // Codes: 6 reloads the reminders, 1 connects the slot and 3 frees it; others are
            // ignored. Code 6 comes before the list check, so it works before the slots exist.
            int value = intent.getIntExtra(VALUE_TAG, 0);
            if (value == 6) {
                alarmInfos = dataBaseUtil.loadAllCheckedAlarmInfo();
                return;
            }
            if (application.swDevicesList == null) {
                return;
            }
            // A missing slot extra means slot 0.
            int slot = intent.getIntExtra(SELECT_TAG, 0);
            SwDeviceNew device = application.swDevicesList.get(slot);
            if (value == 1) {
                device.connectGatt();
            } else if (value == 3) {
                // Clearing the user frees the slot for slotOf(-1); clearing the prefs keeps
                // createSlots from putting the patch back.
                device.removeAll();
                MySharedPreferences.getInstance(MyService.this, slot).savePathsID("");
                MySharedPreferences.getInstance(MyService.this, slot).saveBluAdress("");
                sendSlot(ACTION_REMOVEDEVICE, slot);
            }
        }
    };

    @Override
    public void onConnectChanged(SWDevice device) {
        // SWDevice sets isConnected() before calling this, so the action matches the new state.
        sendSlot(device.isConnected() ? ACTION_CONNECTED : ACTION_DISCONNECTED, device.select_tag);
    }

    @Override
    public void onData(SWDevice device, byte[] data) {
        int slot = device.select_tag;
        MySharedPreferences preferences = MySharedPreferences.getInstance(this, slot);
        // Kinds not listed are dropped.
        switch (data[0]) {
            case SWDevice.DATA_TEMP:
                // Big-endian tenths: 01 01 70 gives 0x0170 = 368, so 36.8.
                double temp = ((data[1] & 0xff) << 8 | (data[2] & 0xff)) / 10.0;
                String value = String.valueOf(temp);
                // Saved before the broadcast so receivers read the new value.
                preferences.saveTemp(value);
                TempInfo tempInfo = new TempInfo();
                tempInfo.setUserId(device.userId);
                tempInfo.setTemTime(Util.formatTimeLongToString(System.currentTimeMillis()));
                tempInfo.setTemData(value);
                tempInfo.setRawData(value);
                tempInfo.setUpFlag(1);  // not from the server (its rows carry 0)
                dataBaseUtil.saveTempInfo(tempInfo);
                sendSlot(ACTION_DEVICETEMP, slot);
                // The threshold is in the display unit; the alarm rings once per rise over it.
                double shown = metric == 0 ? temp : Util.roundToOneDecimal(Util.centigradeToFahrenheit(temp));
                // With threshold 37.5, readings 37.4, 37.6, 37.8, 37.2 and 37.5 ring at 37.6 and
                // again at 37.5.
                boolean high = shown >= wainTemp;
                // highTemp follows the reading even when the alarm setting is off, so turning it
                // on while high waits for the next rise.
                if (high && !highTemp[slot] && mySharedPreferences.getWainAction()) {
                    preferences.saveHightTempWainFlag(true);
                    device.musicPlayer.playWithTimesAndPath(5, mySharedPreferences.getHightTempVoicePath(), true, false);
                    sendSlot(High, slot);
                }
                highTemp[slot] = high;
                break;
            case SWDevice.DATA_BATTERY:
                preferences.saveBattery("" + data[1]);
                // Sent on every report at or under LOW_BATTERY, not just the first.
                if (data[1] <= LOW_BATTERY) {
                    sendSlot(LOWBATTERY, slot);
                }
                break;
            case SWDevice.DATA_FALLOFF:
                // With the fall-off setting off, the report is dropped.
                if (mySharedPreferences.getLostDeviceWainAction()) {
                    preferences.saveLostDeviceCanWainFlag(true);
                    sendSlot(FALLOFF, slot);
                }
                break;
            case SWDevice.DATA_FAULT:
                sendSlot(TEMPFAULT, slot);
                break;
        }
    }

    /** Every second: the day change, the reminders due this minute, the nearest-patch scan. */
    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            String now = Util.formatTimeLongToString(System.currentTimeMillis());
            // lastDay is replaced first, so ACTION_MIDNIGHT goes out once per new day.
            if (!now.startsWith(lastDay)) {
                lastDay = now.substring(0, 10);
                sendBroadcast(new Intent(ACTION_MIDNIGHT));
            }
            // Reminders are checked once per minute; characters 11 to 15 give the "HH:mm" that
            // remind compares.
            if (!now.substring(0, 16).equals(lastMinute)) {
                lastMinute = now.substring(0, 16);
                remind(lastDay, lastMinute.substring(11));
            }
            // Only qrflag 0 starts a scan, so running or reported scans are not repeated.
            if (isQR && qrflag == 0) {
                findNearest();
            }
            // Rescheduled last, so a slow step delays the next tick instead of stacking ticks.
            handler.postDelayed(this, TICK);
        }
    };

    /** Each switched-on reminder fires at its times ("HH:mm;HH:mm") on its alarmDays days from its start. */
    void remind(String day, String time) {
        if (alarmInfos == null) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (AlarmInfo alarmInfo : alarmInfos) {
            try {
                // Rounding absorbs a daylight-saving hour. A start two days back gives 2, which
                // fires if alarmDays is 3 or more; negative days skip.
                long days = Math.round((format.parse(day).getTime() - format.parse(alarmInfo.getStartTime()).getTime()) / 86400000.0);
                if (days >= 0 && days < alarmInfo.getAlarmDays()
                        && Arrays.asList(alarmInfo.getAlarmTime().split(";")).contains(time)) {
                    String detail = alarmInfo.getAlarmDetail();
                    // A reminder with no detail sends an empty string.
                    sendBroadcast(new Intent(MainActivity.ACTION_REMINDINFO).putExtra(ALARMCONTENT, detail == null ? "" : detail));
                }
            } catch (Exception e) {
                // a reminder without a readable start day or times is skipped
            }
        }
    }

    /** Scans QR_SCAN_TIME ms and reports the patch heard loudest; scans again if none was heard. */
    void findNearest() {
        final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // No scanner while Bluetooth is off leaves qrflag at 0, so the next tick tries again.
        if (scanner == null) {
            return;
        }
        // Blocks the tick from starting a second scan while this one runs.
        qrflag = 1;
        nearest = null;
        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Skipping weaker or record-less results first saves the hex work.
                if (result.getScanRecord() == null || (nearest != null && result.getRssi() <= nearest.getRssi())) {
                    return;
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : result.getScanRecord().getBytes()) {
                    // Upper-case hex with no separators, so PATCH_MARK can match across byte
                    // boundaries.
                    hex.append(String.format("%02X", b));
                }
                if (hex.toString().contains(PATCH_MARK)) {
                    nearest = result;
                }
            }
        };
        scanner.startScan(callback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.stopScan(callback);
                if (nearest == null) {
                    // Nothing heard: back to 0, so the next tick scans again while isQR holds.
                    qrflag = 0;
                    return;
                }
                // Only the loudest patch's address is broadcast.
                qrflag = 2;
                sendBroadcast(new Intent(QR_CODE).putExtra(QR_INFO, nearest.getDevice().getAddress()));
            }
        }, QR_SCAN_TIME);
    }
}
