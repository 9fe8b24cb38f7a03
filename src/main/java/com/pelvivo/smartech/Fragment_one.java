/*
 * Shows the temperature for one user's patch: the latest reading, today's highest reading and the
 * Bluetooth state, and raises alarm dialogs for high temperature, fault, low battery and fall-off.
 * Readings arrive in two ways. Broadcasts from MyService pass through the receiver, which keeps
 * only the device slot whose userId equals this fragment's userId. A timer posts to mHandler every
 * three minutes, and that tick asks the server for today's records while no Bluetooth connection
 * is flagged. The flag isGetTempRecordInfo, the slot list application.swDevicesList and the
 * per-slot list_preferences (same indexes 0 to 2) are shared by these paths. onCreate must load
 * the preferences before it registers the receiver and calls the server, because both read
 * mySharedPreferences.
 */
package com.pelvivo.smartech;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelvivo.databasemode.Person;
import com.pelvivo.databasemode.TempInfo;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.repeater.RealyActivity;
import com.pelvivo.service.MyService;
import com.pelvivo.utils.MusicPlayer;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.FallOffDialog;
import com.pelvivo.view.FaultDialog;
import com.pelvivo.view.LowbatteryDialog;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.WainTempDialog;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpProgram;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the close-patch control through onClick. Every other listener in this class is
 * an anonymous class.
 */
public class Fragment_one extends Fragment implements View.OnClickListener {
    ImageView im_temp;
    ImageView im_detach;
    ImageView image_connect_status;
    TextView tv_temp;
    TextView tv_highest;
    TextView tv_device_name;
    View closePacth;
    View image_close_patch;
    TextView tv_temperature;
    TextView tv_thehighest;
    ImageView imageView;
    MusicPlayer musicPlayer;
    /**
     * The application object holds swDevicesList. Each slot in that list carries a userId, a
     * musicPlayer and connection calls, and the code below reads all of them.
     */
    HBApplication application;

    /**
     * Picks which slot of swDevicesList this screen follows. It is restored from saved state in
     * onCreate and defaults to 0.
     */
    public int userId = 0;//当前的用户id
    /**
     * When true, threeMinGetTemp does not ask the server. updateUI and the receiver set it to true
     * on a Bluetooth connection or when no slot matches, and set it to false on disconnect.
     */
    public boolean isGetTempRecordInfo = false;//是否请求温度

    /**
     * This is an instance field that starts true, so each new fragment instance starts exactly one
     * timer in onCreate.
     */
    public boolean isFirst = true;//是否第一次启动定时器
    /**
     * Holds the records parsed from the last server response. It is cleared at the start of each
     * successful response.
     */
    List<TempInfo> mTempInfos = new ArrayList<TempInfo>();

    /**
     * A Handler built with no Looper argument binds to the looper of the thread that creates it,
     * which for a fragment field is the main thread. So handleMessage can touch views, and the
     * Timer thread and the receiver post work here. The codes are 1 (timer tick), 3 (refresh
     * today's highest) and 4 (full refresh).
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: //3分钟定时请求
                    threeMinGetTemp();
                    break;

                case 3://如果是广播过来的温度更新ui

                    // For code 3, arg1 carries the slot index and obj carries the boxed Double
                    // alarm threshold. The cast below unboxes it.
                    int select_tag = msg.arg1;
                    double wainTemp_double;
                    wainTemp_double = (double) msg.obj;
                    getTodayByHigh(select_tag, wainTemp_double);

                    break;

                case 4://更新ui
                    updateUI();
                    break;
            }
        }
    };
       /************************************
     * fragment的生命周期
     ********************************************/

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The order matters. addListMySharedPreferences must run before regist and select, because
        // the receiver and the token lookup both dereference mySharedPreferences, which stays null
        // until then.
        super.onCreate(savedInstanceState);

        musicPlayer = new MusicPlayer(getActivity());
        application = (HBApplication) getActivity().getApplication();
        // Restoring userId keeps a recreated fragment on the same slot it showed before.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("userId", 0);
        }
        addListMySharedPreferences();
        regist();
        select();
        if (isFirst) {
            isFirst = false;
            // The first tick comes one second later and then repeats every three minutes, until
            // onDestroy cancels it.
            startTime();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the same slot after the fragment is recreated.
        outState.putInt("userId", userId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout params from the XML are not applied
        // against the container.
        View view = inflater.inflate(R.layout.fragment_one, null);

        setUpviews(view);
        // The view is refreshed here only when both MyConfig flags are set. Otherwise it keeps its
        // layout defaults until the message that onResume posts calls updateUI.
        if (MyConfig.canUse && MyConfig.bluetoothEnabled) {
            updateUI();
        }
        return view;
    }

    /**
     * 查询当天的温度记录，三分钟内有记录则显示该温度
     */
    void getTempRecordInfo(final int selectTag, final int userId) {
        // Asks the server for today's records of one user, then shows the first record made less
        // than three minutes ago. Records are checked in the order the server returns them. Every
        // older record seen before a match sets the placeholder, and the first match writes the
        // reading and may raise the alarm. If the list is empty, tv_temp is left unchanged.
        String todayStr = Util.formatTimeYMD(System.currentTimeMillis());//"yyyy-MM-dd"

        SelletixHttpProgram program = new SelletixHttpProgram();
        // The token comes from the global preferences. The userId parameter shadows the field, so
        // the server is queried for the slot's user.
        program.add("token", mySharedPreferences.getToken());

        program.add("userId", userId + "");
        program.add("setDay", todayStr);
        String stringUrl = MyConfig.IP + "apptem/getUserDateByID";
        SelletixHttpClient client = new SelletixHttpClient(stringUrl);
        client.postAsync(program, new SelletixHttpCallBack() {
            @Override
            public void onResponse(String reString) {
                try {
                    JSONObject jsonObject = new JSONObject(reString);
                    if (jsonObject.getInt("status") == 200) {

                        Log.e("1577330", "请求温度成功，status==200 ,userid:" + userId + "reString:" + reString);
                        // Clearing first ensures the list never mixes records from two responses.
                        mTempInfos.clear();
                        JSONObject objData = jsonObject.getJSONObject("data");
                        // 获取数组 temList
                        JSONArray listData = objData.getJSONArray("temList");
                        if (listData != null && listData.length() > 0) {

                            for (int i = 0; i < listData.length(); i++) {
                                JSONObject objItem = (JSONObject) listData.opt(i);

                                String createTime = objItem.getString("createTime");
                                String temData = objItem.getString("temData");

                                TempInfo tempInfo = new TempInfo();
                                tempInfo.setTemData(temData);
                                // The same server string is stored as both the shown value and the
                                // raw value.
                                tempInfo.setRawData(temData);
                                tempInfo.setTemTime(createTime);
                                // The record is tagged with the queried user, not with the
                                // fragment's field.
                                tempInfo.setUserId(userId);


                                mTempInfos.add(tempInfo);

                            }
                        }
                        // DateFormat.parse(String) may stop before the end of its text, so a
                        // createTime that also has seconds still parses; the seconds are ignored.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        long timeMiles = System.currentTimeMillis();
                        final Date dateMiles = new Date(timeMiles);
                        for (int i = 0; i < mTempInfos.size(); i++) {
                            try {
                                Date currentDate = simpleDateFormat.parse(mTempInfos.get(i).getTemTime());
                                // The window is 180000 ms. Example: a record at 12:00 checked at
                                // 12:02:30 gives 150000 < 180000, so it is shown. Checked at
                                // 12:03:30 it gives 210000, so the placeholder is set instead. A
                                // createTime later than now gives a negative difference, which
                                // also passes.
                                if ((dateMiles.getTime() - currentDate.getTime()) < 3 * 60 * 1000) {
                                    double newTemp_double = Double.parseDouble(mTempInfos.get(i).getTemData());
                                    // A metric value of 0 means Celsius. Any other value takes the
                                    // Fahrenheit path, where the reading is converted and rounded
                                    // before it is shown and compared.
                                    if (mySharedPreferences.getMetric() == 0) {//当前数据显示为摄氏度
                                        String tempString = newTemp_double + "℃";

                                        tv_temp.setText(tempString);
                                    } else {//当前数据显示为华氏度
                                        newTemp_double = Util.centigradeToFahrenheit(newTemp_double);
                                        newTemp_double = Util.roundToOneDecimal(newTemp_double);
                                        String tempString = newTemp_double + "℉";
                                        tv_temp.setText(tempString);
                                    }
                                    // The threshold is stored as text in the unit that is shown,
                                    // so it is compared with the value after conversion.
                                    if (newTemp_double >= Double.parseDouble(mySharedPreferences.getWainTemp())) {
                                        // selectTag indexes list_preferences with the same slot
                                        // numbers as swDevicesList, so the per-slot alarm switch
                                        // decides here.
                                        if (list_preferences.get(selectTag).getHightTempWainFlag()) {//开启了高温提醒
                                            // The alarm shows the value just set on tv_temp.
                                            showTempWainDialog(tv_temp.getText().toString(), selectTag);
                                        }
                                    }
                                    // This returns from the whole callback, so records after the
                                    // first recent one are never examined.
                                    return;
                                } else {
                                    if (mySharedPreferences.getMetric() == 0) {
                                        tv_temp.setText("--.-℃");
                                    } else {
                                        tv_temp.setText("--.-℉");
                                    }
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(String url, IOException e) {
                // On a network failure only a log line is written, and tv_temp keeps whatever it
                // showed before.
                Log.e("1577330", "请求温度失败");
            }
        });

    }


    /**
     * Created by startTime and cancelled in onDestroy.
     */
    Timer timer;

    public void startTime() {
        // A java.util.Timer runs its tasks on its own background thread. That is why run only
        // posts message 1 to the main-thread handler and never touches views.
        timer = new Timer();

        // The task first runs after 1000 ms and then every 3 * 60 * 1000 = 180000 ms at a fixed
        // delay.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                Log.e("1577330", "请求温度进入方法startTime()+userid:" + userId);
                mHandler.sendMessage(message);
            }
        }, 1000, 3 * 60 * 1000);

    }

    /**
     * Runs on the main thread through handler code 1. Without network, or when the slot list is
     * null, this tick is skipped and the next tick tries again.
     */
    void threeMinGetTemp() {
        if (!Util.hasNetwork(getActivity())) {
            return;
        }
        int select_tag = -1;
        boolean isHaveSameUserId = false;
        if (application.swDevicesList == null) {
            return;
        }
        // This loop indexes slots 0, 1 and 2, so swDevicesList must hold at least three entries.
        // If several slots share the same userId, the first one wins.
        for (int k = 0; k < 3; k++) {
            if (application.swDevicesList.get(k).userId == userId) {
                isHaveSameUserId = true;
                select_tag = k;
                break;
            } else {
                Log.e("1577330", application.swDevicesList.get(k).userId + "请求温度进入方法startTime()+userid:" + userId);
            }
        }
        if (isHaveSameUserId) {
            // The server is queried only for a matching slot with no Bluetooth connection flagged.
            // The server's userId for the request is read from the slot.
            if (!isGetTempRecordInfo) {// 蓝牙连接时不再向服务器查询
                getTempRecordInfo(select_tag, application.swDevicesList.get(select_tag).userId);
            }
        }
    }

    /**
     * 前往重复器界面
     */
    void tiaozhuan() {
        // Asks the server, on the same endpoint that select uses, which screen to open. Status 200
        // opens MonitorActivity and 207 opens RealyActivity. Any other status, or a body that is
        // not JSON, opens nothing.
        SelletixHttpProgram program = new SelletixHttpProgram();
        program.add("token", mySharedPreferences.getToken());
        String Stringurl = MyConfig.IP + "apptem/getUserMacInfo";
        SelletixHttpClient client = new SelletixHttpClient(Stringurl);
        client.postAsync(program, new SelletixHttpCallBack() {
            @Override
            public void onResponse(String reString) {
                // The button is enabled again before parsing, so every answer, even one that fails
                // to parse, releases the lock that the click set.
                imageView.setEnabled(true);
                try {
                    JSONObject jsonObject = new JSONObject(reString);
                    String status = jsonObject.getString("status");
                    // getString coerces a numeric status to text, and trim drops surrounding
                    // spaces, so both 200 and " 200 " match.
                    if ("200".equals(status.trim())) {
                        Intent intent = new Intent(getActivity(), MonitorActivity.class);
                        startActivity(intent);
                    } else if ("207".equals(status.trim())) {
                        Intent intent = new Intent(getActivity(), RealyActivity.class);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                }

            }

            @Override
            public void onFailure(String url, IOException e) {
                // A network failure also releases the button, so it can be tapped again.
                imageView.setEnabled(true);
            }
        });
    }

    /**
     * init组件 添加监听不同控件
     */
    void setUpviews(View view) {
        // Binds the views and sets their first icons. It runs from onCreateView, after onCreate
        // has loaded mySharedPreferences, which the icon choices below read.
        image_connect_status = (ImageView) view.findViewById(R.id.image_connect);
        tv_temp = (TextView) view.findViewById(R.id.tv_temp);
        tv_highest = (TextView) view.findViewById(R.id.tv_highe);
        tv_device_name = (TextView) view.findViewById(R.id.tv_device_name);
        tv_temperature = (TextView) view.findViewById(R.id.temperature);
        tv_thehighest = (TextView) view.findViewById(R.id.thehighest);
        im_detach = (ImageView) view.findViewById(R.id.iV2);
        im_temp = (ImageView) view.findViewById(R.id.imageView1);


        closePacth = view.findViewById(R.id.close_path);
        // Only the close-patch control routes through this fragment's onClick, and the switch
        // there handles only this id.
        closePacth.setOnClickListener(this);
        image_close_patch = view.findViewById(R.id.image_close_patch);

        // Both alarm icons show the global settings at the moment the view is created. Nothing in
        // this class changes them afterwards.
        if (mySharedPreferences.getLostDeviceWainAction()) {
            im_detach.setImageResource(R.drawable.ech_detach_on);
        } else {
            im_detach.setImageResource(R.drawable.ech_detach_off);
        }

        if (mySharedPreferences.getWainAction()) {
            im_temp.setImageResource(R.drawable.ech_temp_on);
        } else {
            im_temp.setImageResource(R.drawable.ech_temp_off);
        }
        Locale locale = Locale.getDefault();
        String countr = locale.getCountry();
        // Under a Japanese default locale only the label is hidden. tv_highest still shows its
        // value.
        if (countr.equals("JP")) {
            tv_thehighest.setVisibility(View.INVISIBLE);
        }

        // The repeater button. select also sets its icon from the server answer.
        imageView = (ImageView) view.findViewById(R.id.imageView2);
        // The button is disabled after one tap, which blocks repeated server calls while a request
        // is in flight; its answer enables it again.
        imageView.setEnabled(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tiaozhuan();
                imageView.setEnabled(false);
            }
        });
    }

    /***********************sp操作******************************************************/
    ArrayList<MySharedPreferences> list_preferences = new ArrayList<>();
    MySharedPreferences preferences = null;
    MySharedPreferences mySharedPreferences = null;

    /**
     * The null check on preferences makes repeat calls a no-op. Without it the list would gain
     * three more entries each time. After the first call, preferences refers to the slot 2
     * instance.
     */
    void addListMySharedPreferences() {
        if (preferences == null) {
            preferences = MySharedPreferences.getInstance(getActivity(), 0);
            list_preferences.add(preferences);
            preferences = MySharedPreferences.getInstance(getActivity(), 1);
            list_preferences.add(preferences);
            preferences = MySharedPreferences.getInstance(getActivity(), 2);
            list_preferences.add(preferences);

            // The instance without a slot argument holds the global values this class reads:
            // token, unit, alarm threshold, night flag and alarm switches.
            mySharedPreferences = MySharedPreferences.getInstance(getActivity());
        }
    }

    /****************************************************************************
     * 广播
     ***************************************************************************/
    String action = "";
    /**
     * The userId of the slot named by the last broadcast that passed the slot checks.
     */
    int get_userId = -1;
    int tuoluo_flag = 0;

    /**
     * Registered on the activity in onCreate and unregistered in onDestroy. Because it is
     * registered without a Handler, onReceive runs on the main thread, so it can set views
     * directly.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            action = intent.getAction();

            // With no threshold set, every broadcast is dropped, including connect and disconnect,
            // so the connection icon does not change either.
            String wainTemp = mySharedPreferences.getWainTemp();
            if (wainTemp.isEmpty()) {//未设置提醒体温
                return;
            }
            double newTemp_double;
            double wainTemp_double = Double.parseDouble(wainTemp);
            // The value is -1 when the intent carries no slot extra. Only a disconnect is acted on
            // in that case.
            int select_tag = intent.getIntExtra(MyService.SELECT_TAG, -1);
            Log.e("tag", "select_tag:" + select_tag + " get_userId:" + get_userId + " userId:" + userId);
            if (select_tag == -1) {
                if (action.equals(MyService.ACTION_DISCONNECTED)) {//蓝牙断开
                    //连接中图标切换
                    if (getActivity() == null) {
                        return;
                    }
                    // Glide loads the animated searching icon through the application context, so
                    // the request is not bound to this fragment's lifecycle.
                    Glide.with(Fragment_one.this.getContext().getApplicationContext()).
                            load(R.drawable.ech_bluetoothgif).centerCrop().into(image_connect_status);
                }
                return;
            }
            // If the slot entry is null, the user check is skipped and the broadcast is processed
            // as the current user's.
            if (application.swDevicesList.get(select_tag) != null) {
                get_userId = application.swDevicesList.get(select_tag).userId;
                if (get_userId != userId) {//不是当前选中的用户，直接返回
                    return;
                }
            }

            // Every accepted broadcast, whatever its action, posts code 3 to refresh today's
            // highest. The handler runs it on the main looper after onReceive returns, so it
            // follows the updates made below.
            Message message = mHandler.obtainMessage();
            message.what = 3;
            message.arg1 = select_tag;
            message.obj = wainTemp_double;
            message.sendToTarget();

            // The device name is refreshed for every accepted broadcast, including actions that
            // have no branch below.
            tv_device_name.setText(list_preferences.get(select_tag).getPathsID());

            if (action == null) {
                return;
            }

            if (action.equals(MyService.ACTION_CONNECTED)) {
                //连接蓝牙
                image_connect_status.setImageResource(R.drawable.ech_bluetooth_yes);

                // Once connected, the timer's server query is suppressed until a disconnect clears
                // the flag.
                isGetTempRecordInfo = true;//连接蓝牙就不请求服务器了
            } else if (action.equals(MyService.ACTION_DISCONNECTED))

            {//蓝牙断开
                //连接中图标切换
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
                //判断蓝牙连接
                {
                    //蓝牙未开启图标切换
                    image_connect_status.setImageResource(R.drawable.ech_bluetooth_no);
                } else {
                    //蓝牙开启中图标切换
                    if (isAdded() && getActivity() != null) {
                        // The isAdded and activity checks guard getContext, which returns null
                        // once the fragment is detached.
                        Glide.with(Fragment_one.this.getContext().getApplicationContext()).
                                load(R.drawable.ech_bluetoothgif).centerCrop().into(image_connect_status);
                    }
                }
                //界面温度信息更新
                isGetTempRecordInfo = false;
                // This placeholder has no unit sign, unlike the ones set in updateUI.
                tv_temp.setText("--.-");
                //既然断开了就不在接受温度贴片信号显示
                image_close_patch.setBackgroundResource(R.drawable.close_patch_off);

            }
            else if (action.equals(MyService.ACTION_DEVICETEMP))

            {//传递温度

                // The patch icon is switched before the isAdded check, so it changes even when the
                // reading is not shown.
                image_close_patch.setBackgroundResource(R.drawable.close_patch_open);
                if (!isAdded()) {
                    return;
                }

                // The reading is taken from the slot's preferences, not from the intent. An empty
                // value ends handling.
                if (list_preferences.get(select_tag).getTemp().isEmpty()) {
                    return;
                }
                newTemp_double = Double.parseDouble(list_preferences.get(select_tag).getTemp());
                //连接图标改变
                image_connect_status.setImageResource(R.drawable.ech_bluetooth_yes);

                //当前体温的摄氏度华氏度的设置更新
                if (mySharedPreferences.getMetric() == 0) {//当前数据显示为摄氏度
                    // tempText is a field that the High action reuses later, so it is set before
                    // the range checks. Example: 24.9 shows "Low" and 45.1 shows "High". Both
                    // return before the threshold check, so out-of-range Celsius readings never
                    // raise the alarm.
                    tempText = newTemp_double + "℃";
                    if (newTemp_double < 25) {//实时数据
                        tv_temp.setText("Low");
                        return;
                    } else if (newTemp_double > 45) {
                        tv_temp.setText("High");
                        return;
                    } else {
                        tv_temp.setText(tempText);
                        if (newTemp_double < 32) {
                        } else {
                            if (newTemp_double > 42) {
                            }
                        }
                    }
                } else {//当前数据显示为华氏度
                    // The Fahrenheit path has no Low or High cutoff. The converted value, rounded
                    // with roundToOneDecimal, is compared with the threshold below.
                    newTemp_double = Util.centigradeToFahrenheit(newTemp_double);
                    newTemp_double = Util.roundToOneDecimal(newTemp_double);
                    tempText = newTemp_double + "℉";
                    tv_temp.setText(tempText);

                    if (newTemp_double < 88) {
                    } else {
                        if (newTemp_double > 108) {
                        }
                    }
                }

                // From here the reading is in the displayed unit, so it is compared with the
                // threshold in that same unit.
                Log.i("广播", "ACTION_DEVICETEMP" + tempText);
                //高温提醒监测
                if (newTemp_double >= wainTemp_double) {
                    //若开启了最高体温提醒功能

                    if (list_preferences.get(select_tag).getHightTempWainFlag()) {
                        //弹出最大值提醒的dialog
                        showTempWainDialog(tempText, select_tag);
                    }
                }
            } else if (action.equals(MyService.TEMPFAULT)) {//体温贴片故障
                // Shows the fault dialog at most once per fragment instance, because updateFualtUI
                // clears its one-shot flag.
                updateFualtUI(select_tag);

            } else if (action.equals(MyService.LOWBATTERY)) {
                // Shows the low-battery dialog at most once per fragment instance, because
                // updateBatteryUI clears its one-shot flag.
                updateBatteryUI(select_tag);
            } else if (action.equals(MyService.High)) {//高温警报/提醒
                // Reuses the text of the last displayed reading. If no temperature broadcast has
                // arrived yet, this is the empty string.
                showTempWainDialog(tempText, select_tag);
            } else if (action.equals(MyService.FALLOFF)) {//脱落报警
                // Shows the fall-off dialog, subject to the slot's own setting.
                updateTuoLuoUI(select_tag);

            } else if (action.equals(MyService.INIT)) {
                // Redraws the whole screen for the current user.
                updateUI();
            }
        }
    };

    /**
     * One-shot flags. Each starts true, and once its dialog method has been called it stays false
     * for this fragment instance.
     */
    Boolean isUpdateBatteryUI = true;
    Boolean isUpdateFualtUI = true;

    /**
     * 电量低报警
     */
    void updateBatteryUI(int select_tag) {
        // The flag is cleared after showMylowDialog is called, including when that method returns
        // early for night mode or a detached activity.
        if (isUpdateBatteryUI) {
            // The person is looked up by the slot's userId, and the name fills the localized
            // template through String.format.
            Person person = DataBaseUtil.getInstance(getContext().getApplicationContext()).loadPersonByUserId(application.swDevicesList.get(select_tag).userId);
            showMylowDialog(String.format(getText(R.string.low_battery_one).toString(), person.getUserName().toString()));
            isUpdateBatteryUI = false;
        }
    }

    /**
     * 体温贴片故障提醒
     */
    void updateFualtUI(int select_tag) {
        if (isUpdateFualtUI) {
            // Same lookup and formatting as the low-battery case, but with the fault template.
            Person person = DataBaseUtil.getInstance(getContext().getApplicationContext()).loadPersonByUserId(application.swDevicesList.get(select_tag).userId);
            showFaultDialog(String.format(getText(R.string.fault_one).toString(), person.getUserName().toString()));
            isUpdateFualtUI = false;
        }
    }

    /**
     * 脱落提醒
     */
    void updateTuoLuoUI(int select_tag) {
        // The fall-off alarm appears only when the slot's per-device setting allows it. There is
        // no one-shot flag here, so every FALLOFF broadcast can show it again.
        if (list_preferences.get(select_tag).getLostDeviceCanWainFlag())//是否开启脱落报警
        {//设置了设备脱落报警功能
            // The user name for the message comes from the local database, looked up by the slot's
            // userId.
            Person person = DataBaseUtil.getInstance(getContext().getApplicationContext()).loadPersonByUserId(application.swDevicesList.get(select_tag).userId);
            showMyDialog(String.format(getText(R.string.fall_down_content).toString(), person.getUserName().toString()), select_tag);
        }

    }


    /**
     * 显示超过最高温度设置值提醒需要用户点击Dialog才能关掉
     * 第一个参数为标题（当前温度） 第二个参数为设备序号
     */
    String tempText = "";
    /**
     * At most one high-temperature dialog exists at a time. A new alarm cancels the previous
     * dialog before it builds its own.
     */
    WainTempDialog tempDialog = null;

    /**
     * Returns early when detached or when the global night flag is set. Otherwise it shows the
     * reading as the title and the user's name in the body. The only way to close it is the
     * button, which records the time, clears the slot's alarm switch and stops that slot's sound.
     */
    void showTempWainDialog(String content, int select_tag) {

        if (getActivity() == null) {
            return;
        }
        if (mySharedPreferences.getIsNight()) {
            return;
        }

        // Cancelling the old dialog keeps repeated readings from stacking several dialogs on
        // screen.
        if (tempDialog != null) {
            tempDialog.cancel();
        }

        tempDialog = new WainTempDialog(getActivity());
        tempDialog.setTitle(content);
        Person person = DataBaseUtil.getInstance(getActivity()).loadPersonByUserId(application.swDevicesList.get(select_tag).userId);

        String user_name = person.getUserName().toString();
        String message = String.format(getText(R.string.temp_wain_content).toString(), user_name);

        tempDialog.setContent(message);
        tempDialog.getLeftButton().setText(R.string.me_knew);
        tempDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tempDialog.dismiss();
                // After the switch is cleared, the broadcast and server paths both check
                // getHightTempWainFlag, so neither raises this alarm again until something else
                // turns the switch back on.
                list_preferences.get(select_tag).saveHightTempWainTime(System.currentTimeMillis());
                list_preferences.get(select_tag).saveHightTempWainFlag(false);
                //声音停止
                application.swDevicesList.get(select_tag).musicPlayer.stopPlay();
            }
        });

        tempDialog.show();
    }

    /**
     * 脱落提醒弹窗
     */
    FallOffDialog fallOffDialog = null;

    /**
     * Unlike the other dialog methods, this one does not check night mode or whether an activity
     * is attached.
     */
    void showMyDialog(String msg, int select_tag) {
        if (fallOffDialog != null) {
            fallOffDialog.cancel();
        }
        fallOffDialog = new FallOffDialog(getActivity());
        fallOffDialog.setContent(msg);
        fallOffDialog.getLeftButton().setText(getText(R.string.me_knew));
        fallOffDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fallOffDialog.dismiss();
            }
        });
        fallOffDialog.show();
    }

    /**
     * 关机
     */
    MyDialog showDownDialog = null;

    /**
     * Asks for confirmation before shutting down the slot's patch. Confirming sends the close
     * command, marks the slot as disconnected with setConnected(0), and redraws, so updateUI takes
     * its disconnected branch. Cancel only closes the dialog.
     */
    void showShutDown(String msg, int select_tag) {
        if (getActivity() == null) {
            return;
        }
        if (mySharedPreferences.getIsNight()) {
            return;
        }
        if (showDownDialog != null) {
            showDownDialog.cancel();
        }
        showDownDialog = new MyDialog(getActivity());

        showDownDialog.setTitle(getText(R.string.content));
        showDownDialog.setContent(msg);
        showDownDialog.getLeftButton().setText(getText(R.string.shut_down));
        showDownDialog.getRighrButton().setText(getText(R.string.cancel));
        showDownDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDownDialog.dismiss();
                application.swDevicesList.get(select_tag).sendClose();
                application.swDevicesList.get(select_tag).setConnected(0);
                updateUI();
            }
        });
        showDownDialog.getRighrButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDownDialog.dismiss();
            }
        });
        showDownDialog.show();
    }

    /**
     * 电量过低提醒
     */
    LowbatteryDialog laLowbatteryDialog = null;

    /**
     * Returns early when detached or at night. Otherwise it replaces any earlier low-battery
     * dialog with a new one.
     */
    void showMylowDialog(String content) {
        if (getActivity() == null) {
            return;
        }
        if (mySharedPreferences.getIsNight()) {
            return;
        }

        if (laLowbatteryDialog != null) {
            laLowbatteryDialog.cancel();
        }

        laLowbatteryDialog = new LowbatteryDialog(getActivity());
        laLowbatteryDialog.setContent(content);
        laLowbatteryDialog.getLeftButton().setText(getText(R.string.me_knew));
        laLowbatteryDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                laLowbatteryDialog.dismiss();
            }
        });
        laLowbatteryDialog.show();
    }

    /**
     * 故障
     */
    FaultDialog faultDialog = null;

    /**
     * Returns early when detached or at night. Otherwise it replaces any earlier fault dialog with
     * a new one.
     */
    void showFaultDialog(String content) {
        if (getActivity() == null) {
            return;
        }
        if (mySharedPreferences.getIsNight()) {
            return;
        }
        if (faultDialog != null) {
            faultDialog.cancel();
        }
        faultDialog = new FaultDialog(getActivity());
        faultDialog.setContent(content);
        faultDialog.getLeftButton().setText(getText(R.string.me_knew));
        faultDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                faultDialog.dismiss();
            }
        });
        faultDialog.show();
    }

    /****************************************************************************
     * 点击事件监听
     ***************************************************************************/
    @Override
    public void onClick(View v) {
        // For close_path, the three slots are scanned. A slot with this user's id, a bound
        // Bluetooth device and a live connection opens the shutdown prompt. If no slot qualifies,
        // isGoTo stays true and a short toast appears instead.
        switch (v.getId()) {

            // 关闭设备
            case R.id.close_path:
                // With no slot list there is nothing to shut down, so the click is ignored.
                if (application.swDevicesList == null) {
                    return;
                }
                boolean isGoTo = true;
                for (int k = 0; k < 3; k++) {
                    if (application.swDevicesList.get(k).userId == userId) {//当前显示用户
                        if (application.swDevicesList.get(k).getBluetoothDevice() != null) {
                            if (application.swDevicesList.get(k).isConnected()) {
                                String str_content = getString(R.string.is_shut_down);
                                showShutDown(str_content, k);
                                isGoTo = false;
                            }
                        }
                    }
                    Log.e("1577330", application.swDevicesList.get(k).userId + "请求温度进入方法startTime()+userid:" + userId);
                }

                if (isGoTo) {
                    Toast.makeText(getContext(), "贴片未连接", Toast.LENGTH_SHORT).show();
                }
                break;

        }

    }

    /**
     * 当前页面显示更新UI
     */
    void updateUI() {
        // Redraws the whole screen from slot state. A matching connected slot shows the stored
        // reading. A matching disconnected slot shows placeholders and the Bluetooth icon. No
        // match, or no list at all, clears the name and hides the close control. Every branch sets
        // isGetTempRecordInfo except the no-list branch.
        if (application.swDevicesList != null) {
            boolean isHaveSameUserId = false;
            int select_tag = -1;

            // Same first-match search over slots 0 to 2 as threeMinGetTemp, which again needs at
            // least three entries.
            for (int k = 0; k < 3; k++) {
                if (application.swDevicesList.get(k).userId == userId) {//当前显示用户
                    isHaveSameUserId = true;
                    select_tag = k;
                    break;
                } else {
                    Log.e("1577330", "请求温度进入方法startTime()+userid:" + userId);
                }
            }
            Log.e("updateUI", "" + isHaveSameUserId);
            if (isHaveSameUserId)

            {//显示当前用户的
                // When connected, the flag is set so the timer stops polling the server while
                // Bluetooth supplies readings.
                if (application.swDevicesList.get(select_tag).isConnected()) {
                    //如果连接改为true,有蓝牙连接 ,图标切换，
                    isGetTempRecordInfo = true;
                    image_connect_status.setImageResource(R.drawable.ech_bluetooth_yes);
                    //当前体温摄氏度华氏度的切换
                    if (!list_preferences.get(select_tag).getTemp().equals("")) {
                        // An empty stored reading leaves tv_temp with whatever it showed before.
                        double newTemp_double = Double.parseDouble(list_preferences.get(select_tag).getTemp());

                        String valueString = "" + newTemp_double;
                        if (mySharedPreferences.getMetric() == 0) {
                            String tempString = valueString + "℃";
                            tv_temp.setText(tempString);
                            if (newTemp_double < 32) {
                            } else {
                                if (newTemp_double > 42) {
                                }
                            }
                        } else {
                            newTemp_double = Util.centigradeToFahrenheit(newTemp_double);
                            newTemp_double = Util.roundToOneDecimal(newTemp_double);
                            valueString = "" + newTemp_double;
                            String tempString = valueString + "℉";
                            tv_temp.setText(tempString);
                            if (newTemp_double < 88) {
                            } else {
                                if (newTemp_double > 106) {
                                }
                            }
                        }
                    }
                    image_close_patch.setBackgroundResource(R.drawable.close_patch_open);
                } else {
                    isGetTempRecordInfo = false;
                    //如果连接改为false,无蓝牙连接 ,界面数据的更新及图标的切换
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        image_connect_status.setImageResource(R.drawable.ech_bluetooth_no);
                    } else {
                        Glide.with(Fragment_one.this.getContext().getApplicationContext()).
                                load(R.drawable.ech_bluetoothgif).centerCrop().into(image_connect_status);
                    }
                    if (mySharedPreferences.getMetric() == 0) {
                        tv_temp.setText("--.-℃");
                        tv_highest.setText("--.-℃");
                    } else {
                        tv_temp.setText("--.-℉");
                        tv_highest.setText("--.-℉");
                    }
                    image_close_patch.setBackgroundResource(R.drawable.close_patch_off);
                }

                //当前最高体温的更新
                String wainTemp = mySharedPreferences.getWainTemp();
                // With no threshold set, the device name is still shown, but today's highest is
                // not refreshed.
                tv_device_name.setText(list_preferences.get(select_tag).getPathsID());
                if (wainTemp.isEmpty()) {
                    return;
                }

                getTodayByHigh(select_tag,Double.parseDouble(wainTemp));
            } else {//无当前用户的
                // With no matching slot, the flag is set to true, so the timer does not query the
                // server for a user without a device.
                isGetTempRecordInfo = true;

                Glide.with(Fragment_one.this.getContext().getApplicationContext()).
                        load(R.drawable.ech_bluetoothgif).centerCrop().into(image_connect_status);
                tv_device_name.setText("");

                if (mySharedPreferences.getMetric() == 0) {
                    tv_temp.setText("--.-℃");
                    tv_highest.setText("--.-℃");
                } else {
                    tv_temp.setText("--.-℉");
                    tv_highest.setText("--.-℉");
                }
                closePacth.setVisibility(View.GONE);
            }

        } else {
            // Without a slot list, the screen falls back to placeholders and the no-Bluetooth
            // icon, and isGetTempRecordInfo is left unchanged.
            image_connect_status.setImageResource(R.drawable.ech_bluetooth_no);

            tv_device_name.setText("");

            if (mySharedPreferences.getMetric() == 0) {
                tv_temp.setText("--.-℃");
                tv_highest.setText("--.-℃");
            } else {
                tv_temp.setText("--.-℉");
                tv_highest.setText("--.-℉");
            }
            closePacth.setVisibility(View.GONE);
        }

        Log.e("tag", "updateui_end");

    }

    void getTodayByHigh(int select_tag, double wainTemp_double) {
        // Builds today's window as "yyyy-MM-dd 00:00:00" to "yyyy-MM-dd 23:59:59" and asks the
        // local database for the highest stored record of the slot's user within it. A null result
        // leaves tv_highest unchanged.
        String todayStr = Util.formatTimeYMD(System.currentTimeMillis());//"yyyy-MM-dd"
        String todayMinTime = todayStr + " 00:00:00";
        String todayMaxTime = todayStr + " 23:59:59";
        // The stored value is in Celsius. It is converted only for display and comparison when the
        // unit is Fahrenheit.
        TempInfo tempInfo = DataBaseUtil.getInstance(getActivity()).getTempInfoMaxHightByUserID(application.swDevicesList.get(select_tag).userId, todayMinTime, todayMaxTime);
        if (tempInfo != null) {
            double newTemp_double = Double.parseDouble(tempInfo.getTemData());

            // The threshold is in the unit shown, so the reading is compared in that unit.
            if ((mySharedPreferences.getMetric() == 0 ? newTemp_double : Util.roundToOneDecimal(Util.centigradeToFahrenheit(newTemp_double))) >= wainTemp_double) {
                // The text colour is only ever set to red here. Nothing in this class sets it
                // back, so the view stays red for its lifetime.
                tv_highest.setTextColor(Color.RED);
            }
            if (mySharedPreferences.getMetric() == 0) {//显示当前最高体温摄氏度
                String highestString = newTemp_double + "℃";
                tv_highest.setText(highestString);
                if (newTemp_double < 32) {
                } else if (newTemp_double > 42) {
                }
            } else {//显示当前最高体温华氏度
                newTemp_double = Util.centigradeToFahrenheit(newTemp_double);
                newTemp_double = Util.roundToOneDecimal(newTemp_double);
                String highestString = newTemp_double + "℉";
                tv_highest.setText(highestString);
                if (newTemp_double < 88) {
                } else if (newTemp_double > 106) {
                }
            }
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // Posts code 4 so that updateUI runs on the main looper 600 ms after resume. Unlike
        // onCreateView, this path requires only canUse, not bluetoothEnabled.
        if (MyConfig.canUse) {
            Log.e("tag", "updateui_start");
            mHandler.sendEmptyMessageDelayed(4, 600);
        }
    }


    void regist() {
        // REMOVEDEVICE and NAMEUPDATE pass this filter but have no branch in onReceive. For them
        // the receiver still posts code 3 and refreshes the device name.
        IntentFilter intentFilter = new IntentFilter(MyService.ACTION_DEVICETEMP);
        intentFilter.addAction(MyService.ACTION_CONNECTED);
        intentFilter.addAction(MyService.ACTION_DISCONNECTED);
        intentFilter.addAction(MyService.ACTION_REMOVEDEVICE);
        intentFilter.addAction(MyService.ACTION_NAMEUPDATE);
        intentFilter.addAction(MyService.TEMPFAULT);
        intentFilter.addAction(MyService.LOWBATTERY);
        intentFilter.addAction(MyService.High);
        intentFilter.addAction(MyService.FALLOFF);
        // Registered on the activity, so the unregister call in onDestroy must use the same
        // activity.
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops further ticks. A code-1 message that is already queued in
        // mHandler is still delivered.
        getActivity().unregisterReceiver(receiver);
        timer.cancel();
        super.onDestroy();
    }

    /**
     * 查询用户是否有重复器，并更新重复器图标
     */
    void select() {
        // Sets the repeater icon once, during onCreate. Status 200 gives the yes icon and 207 the
        // no icon; any other status leaves the icon as it was. Unparsable JSON or a network
        // failure also gives the no icon. getInt accepts a numeric status sent as a string.
        SelletixHttpProgram program = new SelletixHttpProgram();
        program.add("token", mySharedPreferences.getToken());
        String Stringurl = MyConfig.IP + "apptem/getUserMacInfo";
        SelletixHttpClient client = new SelletixHttpClient(Stringurl);
        client.postAsync(program, new SelletixHttpCallBack() {
            @Override
            public void onResponse(String reString) {
                try {
                    JSONObject jsonObject = new JSONObject(reString);
                    int status = jsonObject.getInt("status");
                    if (status == 200) {
                        imageView.setImageResource(R.drawable.ech_repeater_yes);
                    } else if (status == 207) {
                        imageView.setImageResource(R.drawable.ech_repeater_no);
                    }
                } catch (JSONException e) {
                    imageView.setImageResource(R.drawable.ech_repeater_no);
                }

            }

            @Override
            public void onFailure(String url, IOException e) {
                imageView.setImageResource(R.drawable.ech_repeater_no);
            }
        });
    }

}
