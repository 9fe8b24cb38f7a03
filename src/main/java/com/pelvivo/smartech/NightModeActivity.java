/*
 * Shows a full-screen, always-on night display with the current time and the latest temperature
 * text for up to three people loaded from the database. MyService broadcasts device events that
 * carry a slot index. The receiver maps that index through application.swDevicesList to a userId,
 * updates the matching MonitorInfo rows and tells the list to redraw. The same index selects a
 * per-slot preferences object in list_preferences, which holds the raw reading and the alarm
 * flags. High-temperature and fall-off events open dialogs whose buttons clear flags, stop alarm
 * sounds or send a shutdown to the device, while a Handler refreshes the clock once a minute.
 */
package com.pelvivo.smartech;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivo.databasemode.Person;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.service.MyService;
import com.pelvivo.utils.MusicPlayer;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.FallOffDialog;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.WainTempDialog;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpProgram;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NightModeActivity extends Activity implements View.OnClickListener {
    TextView textView;
    MusicPlayer musicPlayer;
    myBaseAdapter myBaseAdapter;
    ListView listView;
    /**
     * Holds one row per seeded person, found by userId. The receiver edits rows in place, the
     * adapter reads them, and getUserTem replaces the whole list with server rows.
     */
    private List<MonitorInfo> monitorInfos = new ArrayList<MonitorInfo>();
    DataBaseUtil dataBaseUtil;
    MySharedPreferences mySharedPreferences;
    HBApplication application;
    boolean stopThread = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_nightmode);
        dataBaseUtil = DataBaseUtil.getInstance(NightModeActivity.this);
        application = (HBApplication) getApplication();
        musicPlayer = new MusicPlayer(NightModeActivity.this);
        textView = (TextView) findViewById(R.id.textView1);
        findViewById(R.id.exit_mode).setOnClickListener(this);
        findViewById(R.id.exit_mode).setVisibility(View.VISIBLE);
        listView = (ListView) findViewById(R.id.monitorList);
        // This must run first, because it sets mySharedPreferences and the per-slot list that the
        // receiver, the adapter and the night flag below all read.
        addListMySharedPreferences();
        // The clock text is set before the seeding loop below, which copies it into each row's
        // createTime.
        getTime();
        // personList stays null until this call, and the loop below reads its size, so the call
        // must come first.
        getAllPerson();
        setBroadcast();
        // The first clock refresh comes after five seconds; from then on the handler re-posts
        // message 1 every minute.
        mHandler.sendEmptyMessageDelayed(1, 5000);
        myBaseAdapter = new myBaseAdapter();
        listView.setAdapter(myBaseAdapter);
        // Each person gets a "--" row up front, so a later broadcast for that userId has a row to
        // update and the list shows a placeholder.
        for (int i = 0; i < personList.size(); i++) {
            MonitorInfo monitorInfo = new MonitorInfo();
            monitorInfo.setCreateTime(textView.getText().toString());
            monitorInfo.setUserId(personList.get(i).getUserId());
            monitorInfo.setTemData("--");
            monitorInfos.add(monitorInfo);
        }
        mySharedPreferences.saveIsNight(true);
    }
    /**
     * Null until getAllPerson runs, and reloaded on every onResume. The adapter reads this list
     * directly for names and the row count.
     */
    List<Person> personList = null;


    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * Message 1 refreshes the clock and re-posts itself sixty seconds later, so it runs as a loop.
     * Message 2 starts a server fetch. Message 3 removes any pending 1 and so ends that loop.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    getTime();
                    mHandler.sendEmptyMessageDelayed(1, 60 * 1000);
                    break;
                case 2:
                    getUserTem();
                    break;
                case 3:
                    mHandler.removeMessages(1);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        System.out.println("1122334455----onDestroy------");
        stopThread = true;
        // The handler runs message 3 from its queue, which drops the pending clock message so the
        // loop stops re-posting.
        mHandler.sendEmptyMessageDelayed(3, 0);
        super.onDestroy();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // This pairs with setBroadcast in onResume. Setting the field to null stops the next
        // setBroadcast from unregistering this receiver again, which would throw
        // IllegalArgumentException.
        unregisterReceiver(receiver);
        receiver = null;
    }

    private void getTime() {
        Log.e("", "1122334455这是时间：~~~~~~~~~~~~~~~~~~~~" + 1);
        // Uses 24-hour hours and minutes, so half past nine in the evening shows as 21:30.
        CharSequence sysTimeStr = DateFormat.format("HH:mm", System.currentTimeMillis());
        textView.setText(sysTimeStr);
    }

    void getAllPerson() {
        personList = dataBaseUtil.loadAllPerson();
    }

    /**
     * Shared by the receiver's branches: the device-temperature branch builds it with a unit sign,
     * and the High branch overwrites it from the device's row before showing the warning.
     */
    String tempText = "";
    BroadcastReceiver receiver;

    /**
     * A fresh receiver is built and registered each time this is called. onCreate and onResume
     * both call it, so the one still registered is unregistered first; onStop unregisters the
     * latest.
     */
    private void setBroadcast() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Nine actions are registered, but onReceive acts only on disconnect, device temperature,
        // High and fall-off; the other five arrive and match no branch.
        IntentFilter intentFilter = new IntentFilter(MyService.ACTION_DEVICETEMP);
        intentFilter.addAction(MyService.ACTION_CONNECTED);
        intentFilter.addAction(MyService.ACTION_DISCONNECTED);
        intentFilter.addAction(MyService.ACTION_REMOVEDEVICE);
        intentFilter.addAction(MyService.ACTION_NAMEUPDATE);
        intentFilter.addAction(MyService.TEMPFAULT);
        intentFilter.addAction(MyService.LOWBATTERY);
        intentFilter.addAction(MyService.High);
        intentFilter.addAction(MyService.FALLOFF);

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(MyService.ACTION_DISCONNECTED)) {
                    CharSequence sysTimeStr = DateFormat.format("yy-MM-dd HH:mm", System.currentTimeMillis());
                    // The intent carries only a slot index, and the userId comes from
                    // application.swDevicesList at that index, so the sender must put SELECT_TAG.
                    int index = intent.getIntExtra(MyService.SELECT_TAG, -1);
                    int userId = application.swDevicesList.get(index).userId;
                    // Every row for that userId is reset to "--" and stamped with the current time
                    // as yy-MM-dd HH:mm.
                    for (MonitorInfo monitorInfo : monitorInfos) {
                        if (monitorInfo.getUserId() == userId) {
                            monitorInfo.setTemData("--");
                            monitorInfo.setCreateTime(sysTimeStr.toString());
                        }
                    }
                    myBaseAdapter.notifyDataSetChanged();
                    Log.i("夜间模式", "断开");
                }
                if (intent.getAction().equals(MyService.ACTION_DEVICETEMP)) {
                    int index = intent.getIntExtra(MyService.SELECT_TAG, -1);
                    // The reading is not in the intent; it is taken as text from the slot's
                    // preferences and parsed, so a non-numeric stored value throws
                    // NumberFormatException here.
                    double temp = Double.parseDouble(list_preferences.get(index).getTemp());
                    int userId = application.swDevicesList.get(index).userId;
                    // Metric 0 means Celsius, so a reading of 37.5 becomes the text "37.5℃".
                    if (mySharedPreferences.getMetric() == 0) {
                        tempText = temp + "℃";
                        if (temp < 32) {

                        } else if (temp == 42) {

                        } else if (temp > 42) {

                        }
                    } else {
                        // In Fahrenheit mode the value is converted and then run through
                        // Util.roundToOneDecimal before it is printed.
                        temp = Util.roundToOneDecimal(Util.centigradeToFahrenheit(temp));
                        if (temp < 88) {

                        } else if (temp == 108) {

                        } else if (temp > 108) {

                        }
                        tempText = temp + "℉";
                    }
                    CharSequence sysTimeStr = DateFormat.format("yy-MM-dd HH:mm", System.currentTimeMillis());
                    // This uses the same userId matching as the disconnect branch, so every row
                    // for the person gets the new text and time.
                    for (MonitorInfo monitorInfo : monitorInfos) {
                        if (monitorInfo.getUserId() == userId) {
                            monitorInfo.setTemData(tempText);
                            monitorInfo.setCreateTime(sysTimeStr.toString());
                        }
                    }

                    // While the slot's high-temperature flag is set, each new reading replays the
                    // alarm from the configured path and rebuilds the warning dialog. The flag is
                    // cleared only when that dialog is acknowledged.
                    if (list_preferences.get(index).getHightTempWainFlag()) {
                        musicPlayer.playWithTimesAndPath(5, mySharedPreferences.getAlarmVoicePath(), true, false);
                        showTempWainDialog(tempText, index);
                    }
                    // The rows were changed in place, so the list must be told to bind them again.
                    myBaseAdapter.notifyDataSetChanged();
                    Log.i("夜间模式", "正常");
                }
                if (intent.getAction().equals(MyService.High)) {
                    int index = intent.getIntExtra(MyService.SELECT_TAG, -1);
                    // The text shown is this device's row, not the last text built for any device.
                    int userId = application.swDevicesList.get(index).userId;
                    for (MonitorInfo monitorInfo : monitorInfos) {
                        if (monitorInfo.getUserId() == userId) {
                            tempText = monitorInfo.getTemData();
                        }
                    }
                    showTempWainDialog(tempText, index);
                }
                else if (intent.getAction().equals(MyService.FALLOFF)) {
                    int index = intent.getIntExtra(MyService.SELECT_TAG, -1);
                    updateTuoLuoUI(index);
                }
            }
        };
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Nothing is shown unless the slot's lost-device warning flag is set. The message is the slot
     * person's name followed by the tuoluo_content text, passed through String.format without
     * arguments.
     */
    void updateTuoLuoUI(int index) {
        MySharedPreferences mySharedPreferences = list_preferences.get(index);
        if (mySharedPreferences.getLostDeviceCanWainFlag()) {
            DataBaseUtil dataBaseUtil = DataBaseUtil.getInstance(this);
            String content = String.format(dataBaseUtil.loadPersonByUserId(application.swDevicesList.get(index).userId).getUserName() + getText(R.string.tuoluo_content));
            showMyDialog(content, index);
        }

    }

    FallOffDialog fallOffDialog = null;

    /**
     * Any open fall-off dialog is cancelled first, so only one is on screen. The left button asks
     * for shutdown confirmation for the same slot; the right one only closes the dialog.
     */
    void showMyDialog(String content, final int select_tag) {
        if (fallOffDialog != null) {
            fallOffDialog.cancel();
        }
        fallOffDialog = new FallOffDialog(this);
        fallOffDialog.setContent(content);
        fallOffDialog.getLeftButton().setText(getText(R.string.shut_down));
        fallOffDialog.getRighrButton().setText(getText(R.string.me_knew));
        fallOffDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showShutDown(getString(R.string.is_shut_down), select_tag);
                fallOffDialog.dismiss();
            }
        });
        fallOffDialog.getRighrButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fallOffDialog.dismiss();

            }
        });
        fallOffDialog.show();
    }

    MyDialog showDownDialog = null;


    /**
     * A second step before shutdown: only the confirm button calls sendClose on the device in that
     * slot, after dismissing the dialog. An earlier confirmation dialog is cancelled first.
     */
    void showShutDown(String content, final int select_tag) {
        if (showDownDialog != null) {
            showDownDialog.cancel();
        }
        showDownDialog = new MyDialog(this);
        showDownDialog.setTitle(getText(R.string.content));
        showDownDialog.setContent(content);
        showDownDialog.getLeftButton().setText(getText(R.string.shut_down));
        showDownDialog.getRighrButton().setText(getText(R.string.cancel));
        showDownDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {//点击关机

            @Override
            public void onClick(View v) {
                showDownDialog.dismiss();
                application.swDevicesList.get(select_tag).sendClose();
            }
        });
        showDownDialog.getRighrButton().setOnClickListener(new View.OnClickListener() {//点击 取消
            @Override
            public void onClick(View v) {
                showDownDialog.dismiss();
            }
        });
        showDownDialog.show();
    }

    //从服务器获取温度
    private void getUserTem() {
        // The stored login token is the only parameter, posted to MyConfig.IP followed by the
        // endpoint path.
        SelletixHttpProgram params = new SelletixHttpProgram();
        params.add("token", mySharedPreferences.getToken());
        SelletixHttpClient client = new SelletixHttpClient(MyConfig.IP + "apptem/getUserTemByWifi");
        client.postAsync(params, new SelletixHttpCallBack() {

            @Override
            public void onResponse(String json) {
                try {
                    JSONObject jo = new JSONObject(json);
                    if (jo.getInt("status") == 200) {//成功
                        // The list is cleared before parsing, so the seeded and broadcast-updated
                        // rows are all replaced. If a later element fails to parse, the rows added
                        // so far stay and the rest are lost.
                        monitorInfos.clear();
                        JSONArray resultsJsonArray = jo.getJSONArray("data");
                        if ((resultsJsonArray != null) && (resultsJsonArray.length() > 0)) {
                            for (int i = 0; i < resultsJsonArray.length(); i++) {//这里是所有温度


                                JSONObject object = (JSONObject) resultsJsonArray.opt(i);
                                String createTime = object.getString("createTime");
                                // Each element must have createTime, userId and temData. A missing
                                // key throws JSONException, which is caught below and only
                                // printed. Any status other than 200 leaves the list as it was.
                                Integer userId = object.getInt("userId");
                                String temData = object.getString("temData");

                                MonitorInfo monitorInfo = new MonitorInfo();
                                monitorInfo.setCreateTime(createTime);
                                monitorInfo.setUserId(userId);
                                monitorInfo.setTemData(temData);
                                monitorInfos.add(monitorInfo);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String url, IOException e) {
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // This registers again the receiver that onStop removed. On first start onCreate has
        // already registered one, and setBroadcast unregisters that one before making a new one.
        setBroadcast();
        getAllPerson();
    }

    /**
     * Shows at most three people: with five loaded getCount returns 3, with two it returns 2, and
     * it returns 1 while personList is still null.
     */
    class myBaseAdapter extends BaseAdapter {
        ViewHolder holder = null;

        @Override
        public int getCount() {
            if (personList == null) {
                return 1;
            } else {
                if (personList.size() >= 3) {
                    return 3;
                } else {
                    return personList.size();
                }
            }

        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated only when there is none to recycle. Its two TextViews are
            // cached in the tag, so recycled rows skip the lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(NightModeActivity.this).inflate(R.layout.list_monitor_item, null);
                holder.textName = (TextView) convertView.findViewById(R.id.textName);
                holder.textTemp = (TextView) convertView.findViewById(R.id.textTemp);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textName.setText(personList.get(position).getUserName());
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            double temperatureLimit = Double.parseDouble(mySharedPreferences.getWainTemp());
            long inTime = System.currentTimeMillis();
            Date dateStart = new Date(inTime);
            String str = "";

            // Rows are scanned in order. Each row for another user writes "- -", and the first row
            // with this person's userId overwrites it with its text and stops the scan. With no
            // matching row the cell ends as "- -"; with an empty list it keeps whatever the
            // recycled view held.
            for (int i = 0; i < monitorInfos.size(); i++) {
                if (monitorInfos.get(i).getUserId().equals(personList.get(position).getUserId())) {
                    // Both branches show the stored text unchanged, because the unit sign was
                    // added when the row was written.
                    if (mySharedPreferences.getMetric() == 0) {
                        holder.textTemp.setText(monitorInfos.get(i).getTemData());
                        Log.e("", "1122334455这是温度：~~~~~~~~~~~~~~~~~~~~" + 2 + "  " + str);
                    }
                    else {
                        holder.textTemp.setText(monitorInfos.get(i).getTemData());
                    }
                    break;
                }
                else {
                    holder.textTemp.setText("- -");
                }
            }
            return convertView;
        }

    }

    private class ViewHolder {
        TextView textName;
        TextView textTemp;
    }

    /**
     * Builds the preferences for slots 0, 1 and 2 in that order, so the list position equals the
     * SELECT_TAG slot index, plus the general preferences object. The null check makes it run once
     * per instance, since preferences ends up holding slot 2.
     */
    void addListMySharedPreferences() {
        if (preferences == null) {
            preferences = MySharedPreferences.getInstance(this, 0);
            list_preferences.add(preferences);
            preferences = MySharedPreferences.getInstance(this, 1);
            list_preferences.add(preferences);
            preferences = MySharedPreferences.getInstance(this, 2);
            list_preferences.add(preferences);
            mySharedPreferences = MySharedPreferences.getInstance(this);
        }
    }

    /**
     * Filled by addListMySharedPreferences, with the position being the device slot index.
     */
    ArrayList<MySharedPreferences> list_preferences = new ArrayList<>();
    MySharedPreferences preferences = null;


    WainTempDialog tempDialog = null;

    /**
     * The warning dialog's title is the temperature text and its content names the person for the
     * slot. Acknowledging it records the time, clears the slot's high-temperature flag and stops
     * the device's sound and this screen's.
     */
    void showTempWainDialog(String tempText, final int select_tag) {
        // A warning already on screen is cancelled, so a newer reading replaces the old dialog.
        if (tempDialog != null) {
            tempDialog.cancel();
        }
        tempDialog = new WainTempDialog(this);
        tempDialog.setTitle(tempText);
        DataBaseUtil dataBaseUtil = DataBaseUtil.getInstance(this);
        Person person = dataBaseUtil.loadPersonByUserId(application.swDevicesList.get(select_tag).userId);
        // The temp_wain_content resource is a format string that receives the person's name.
        String content = String.format(getText(R.string.temp_wain_content).toString(), person.getUserName().toString());
        tempDialog.setContent(content);
        tempDialog.getLeftButton().setText(R.string.me_knew);
        tempDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tempDialog.dismiss();
                // The acknowledgement time is stored before the flag is cleared. Once the flag is
                // false, later readings stop raising the alarm.
                list_preferences.get(select_tag).saveHightTempWainTime(System.currentTimeMillis());
                list_preferences.get(select_tag).saveHightTempWainFlag(false);
                application.swDevicesList.get(select_tag).musicPlayer.stopPlay();
                musicPlayer.stopPlay();
            }
        });
        tempDialog.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches the activity itself rather than a child
        // view.
        return true;
    }
}
