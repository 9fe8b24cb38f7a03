/*
 * Runs the app's main screen: a tab container with three child activities switched by a radio
 * group, a side drawer listing up to three stored users, and a title bar showing the selected
 * user. onCreate registers one broadcast receiver, starts a background version check, starts the
 * background service or asks for permissions, and builds the views. onResume reloads users from
 * the database, then updateRound redraws the selection dots and the header. The field select_tag,
 * copied into MyConfig.select_tag, is the current user's index and is shared by the receiver, the
 * scan and menu buttons and updateRound.
 */
package com.pelvivo.smartech;

import android.Manifest;
import android.Manifest.permission;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelvivo.databasemode.Patchs;
import com.pelvivo.databasemode.Person;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.home.CreateAndUpdateUserActivity;
import com.pelvivo.service.DownloadService;
import com.pelvivo.service.MyService;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.ScreenManager;
import com.pelvivo.utils.Util;
import com.pelvivo.view.ImageDialog;
import com.pelvivo.view.InstructionManualfDialog;
import com.pelvivo.view.LanguageUtil;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.PrivacyPolicyDialog;
import com.selletix.roundimageview.RoundedImageView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.pelvivo.qscan.QRScanActivity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class MainActivity extends TabActivity implements OnClickListener {

    RadioGroup radioGroup;
    ImageButton btn_scan, btn_menu;
    TextView tv_main_title;
    DrawerLayout slideMenu;
    LinearLayout line_menu, linearLayout;
    DataBaseUtil dataBaseUtil;
    MySharedPreferences mySharedPreferences;
    /**
     * Broadcast action that shuts the whole app down; the receiver stops the service, releases the
     * device entries and ends the process.
     */
    public static String EXIT = "com.pelvivo.samrtech.exit";
    /**
     * Broadcast action carrying a new selected-user index under MyService.SELECT_TAG; the receiver
     * stores it and redraws the header.
     */
    public static String SELESTDEVICE = "com.pelvivo.samrtech.selestdevice";
    /**
     * Broadcast action for a reminder; its text arrives under MyService.ALARMCONTENT and is shown
     * in an image dialog.
     */
    public static String ACTION_REMINDINFO = "com.pelvivo.samrtech.remindinfo.start";
    RoundedImageView user_photo;
    RelativeLayout r1_main_title;
    ClipboardManager clipboard;
    /**
     * Holds an empty string; nothing in this class reads or writes it after the declaration.
     */
    String name = "";

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate is released here, so each onCreate/onDestroy pair
        // registers and unregisters it exactly once.
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, on the window's decor view; hide returns at once unless
        // hasSmartBar reports true.
        hide(getWindow().getDecorView());
        super.onCreate(savedInstanceState);

        // Passes LaunchActivity.class to LanguageUtil before any layout is set, so this check runs
        // ahead of view setup.
        LanguageUtil.isLanguageChanged(this, LaunchActivity.class);
        setContentView(R.layout.activity_main);
        dataBaseUtil = DataBaseUtil.getInstance(this);
        mySharedPreferences = MySharedPreferences.getInstance(this);
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // The receiver is registered before the views exist; it reads application, linearLayout
        // and other fields, which are all assigned later in this same onCreate call.
        registBroatcast();
        application = (HBApplication) getApplication();
        // Starts the remote version check on its own thread, so onCreate does not wait for the
        // network.
        checkUpdate();
        //已有位置权限和存储权限时启动服务，否则申请权限
        if (ContextCompat.checkSelfPermission(this,  permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // With both location and storage granted, the service starts at once; camera is not
            // required for this path.
            startMyService();
        } else {
            // Without both permissions, the service start waits for onRequestPermissionsResult,
            // although onStart also calls startMyService on every start.
            checkPermission();
        }
        setUpViews();

        //判断是否支持蓝牙4.0设备
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            MyConfig.canUse = false;
        else
            MyConfig.canUse = true;
        // This local variable hides the field of the same name; both come from the same
        // getInstance call.
        MySharedPreferences mySharedPreferences = MySharedPreferences.getInstance(this);
        // The policy dialog is shown only until the preference reports that it was accepted.
        if (!mySharedPreferences.getPrivacyPolicy()) {
            new PrivacyPolicyDialog(this).show();
        }
        // The manual dialog is shown only while the self-starting preference is false; both
        // dialogs may be shown in the same onCreate.
        if (!mySharedPreferences.getSelfstarting()) {
            new InstructionManualfDialog(this).show();
        }
    }

    /**
     * 检查位置权限
     */
    private void checkPermission() {
        // Requests all three permissions together if any one of them is missing; the request code
        // 3 is matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                ||ContextCompat.checkSelfPermission(this, permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                ||ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission.CAMERA, permission.ACCESS_COARSE_LOCATION,permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
    }

    /**
     * 回调
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 3 is handled; results for the follow-up request with code 2 go to the
        // super call alone.
        if (requestCode == 3) {
            // Index 0 holds the result for the first entry of the requested array, which in the
            // code-3 request is CAMERA.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intentService = new Intent(this, MyService.class);
                // From API 26 on, a background app must start the service as a foreground service,
                // so startForegroundService is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android8.0以上开启前台服务，
                    startForegroundService(intentService);
                } else {
                    startService(intentService);
                }
                // If camera is still not granted, the same three permissions are asked for again
                // under code 2, which this method ignores.
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(this, new String[]{permission.CAMERA, permission.ACCESS_COARSE_LOCATION,permission.WRITE_EXTERNAL_STORAGE}, 2);
                }
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED){
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(this, new String[]{permission.CAMERA, permission.ACCESS_COARSE_LOCATION,permission.WRITE_EXTERNAL_STORAGE}, 2);
                }
            }
        }
    }

    private void registBroatcast() {
        // One filter gathers all actions the single receiver handles, including system screen
        // on/off events and the plain "jpush" action.
        IntentFilter intentFilter = new IntentFilter(EXIT);
        intentFilter.addAction(SELESTDEVICE);
        intentFilter.addAction(ACTION_REMINDINFO);

        // Activity_0 sends this action after a user is created or updated; the receiver answers by
        // calling onResume to reload the user list.
        intentFilter.addAction(Activity_0.UpdateAndCreate);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction("jpush");
        registerReceiver(receiver, intentFilter);
    }

    private void setUpViews() {
        line_menu = (LinearLayout) findViewById(R.id.line_menu);
        findViewById(R.id.night_mode).setOnClickListener(this);
        linearLayout = (LinearLayout) findViewById(R.id.line_viewGroup);
        imageView_one = (ImageView) findViewById(R.id.image_one);
        imageView_two = (ImageView) findViewById(R.id.image_two);
        imageView_three = (ImageView) findViewById(R.id.image_three);
        // The three dot images live in an array so updateRound can set each one by the same index
        // as select_tag.
        imageViews = new ImageView[3];
        imageViews[0] = imageView_one;
        imageViews[1] = imageView_two;
        imageViews[2] = imageView_three;

        tv_main_title = (TextView) findViewById(R.id.tv_user_main_title);
        r1_main_title = (RelativeLayout) findViewById(R.id.r1_main_title);
        btn_scan = (ImageButton) findViewById(R.id.btn_scan);
        btn_menu = (ImageButton) findViewById(R.id.btn_menu);

        btn_menu.setOnClickListener(this);
        btn_scan.setOnClickListener(this);
        slideMenu = (DrawerLayout) findViewById(R.id.slidemenu);

        user_photo = (RoundedImageView) findViewById(R.id.image_photo);
        user_photo.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.listview_user);
        // The adapter is attached before personList is loaded; with a null list it shows a single
        // "add new user" row.
        listView.setAdapter(baseAdapter);
        // The click handler repeats the adapter's row rules: ValueSelect 0 opens the create
        // screen, ValueSelect 1 opens the edit screen with the clicked Person.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(MainActivity.this, CreateAndUpdateUserActivity.class);
                if (personList == null) {
                    i.putExtra(CreateAndUpdateUserActivity.ValueSelect, 0);
                } else {
                    // With three or more users there is no "add" row, so every position maps to an
                    // existing person.
                    if (personList.size() >= 3) {
                        i.putExtra(CreateAndUpdateUserActivity.ValueSelect, 1);
                        i.putExtra(CreateAndUpdateUserActivity.VALUEPERSON, personList.get(position));
                    } else {
                        // With fewer than three users the last row is the "add" row; for example,
                        // with two users, position 2 equals size and opens the create screen.
                        if (position == personList.size()) {
                            i.putExtra(CreateAndUpdateUserActivity.ValueSelect, 0);
                        } else {
                            i.putExtra(CreateAndUpdateUserActivity.ValueSelect, 1);
                            i.putExtra(CreateAndUpdateUserActivity.VALUEPERSON, personList.get(position));
                        }
                    }
                }
                startActivity(i);
            }
        });
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        // getTabHost needs the layout set in onCreate to contain the standard tab host; the three
        // tabs are tagged Home, Date and User, and the radio listener switches between them by
        // those tags.
        tabHost = getTabHost();
        Intent intent_one = new Intent().setClass(this, Activity_0.class);
        TabSpec tabSpec_one = tabHost.newTabSpec("Home").setIndicator("Home").setContent(intent_one);
        tabHost.addTab(tabSpec_one);

        Intent intent_two = new Intent().setClass(this, Activity_1.class);
        TabSpec tabSpec_two = tabHost.newTabSpec("Date").setIndicator("Date").setContent(intent_two);
        tabHost.addTab(tabSpec_two);

        Intent intent_three = new Intent().setClass(this, Activity_3.class);
        TabSpec tabSpec_three = tabHost.newTabSpec("User").setIndicator("User").setContent(intent_three);
        tabHost.addTab(tabSpec_three);
        // Tab 0 (Home) is the starting tab, which matches the dot row being visible by default.
        tabHost.setCurrentTab(0);
        radioGroup.setOnCheckedChangeListener(changeListener);
    }

    /**
     * Each radio button picks a tab by tag and sets the header: Home shows the title bar and dots,
     * Date keeps the title but hides the dots, and User hides the whole title bar.
     */
    RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.radio_0:
                    tabHost.setCurrentTabByTag("Home");
                    r1_main_title.setVisibility(View.VISIBLE);
                    linearLayout.setVisibility(View.VISIBLE);
                    break;

                case R.id.radio_1:
                    tabHost.setCurrentTabByTag("Date");
                    r1_main_title.setVisibility(View.VISIBLE);
                    linearLayout.setVisibility(View.INVISIBLE);
                    break;

                case R.id.radio_3:
                    tabHost.setCurrentTabByTag("User");
                    // Only the title bar is hidden here; linearLayout keeps its earlier
                    // visibility, but it is inside the area that is no longer shown.
                    r1_main_title.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Stops the service started by startMyService; the EXIT broadcast calls it before the process
     * ends.
     */
    void unBindService() {
        Intent intentService = new Intent(this, MyService.class);
        this.stopService(intentService);
    }

    /**
     * Keeps the last received action; the receiver sets it before each comparison.
     */
    String action = "";
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            // A broadcast without an action is ignored, so the equals calls below never run on
            // null.
            if (action == null)
                return;
            // The screen-off and screen-on branches are a pair: ScreenManager starts its activity
            // when the screen goes off and finishes it when the screen comes on.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // The foreground check only picks whether a log line is written; the ScreenManager
                // call below runs either way.
                if (Util.isAppOnForeground(context)) {
                    Log.i("ACTION_SCREEN_OFF", "backRun");
                }
                Log.i("ACTION_SCREEN_OFF", android.os.Build.DISPLAY);
                ScreenManager.getInstance(getApplicationContext()).startActivity();

            } else if (action.equals(EXIT)) {
                // Shutdown order: stop the service, finish this activity, remove and disconnect
                // the first three device entries, clear the list, then end the process with
                // System.exit.
                unBindService();
                MainActivity.this.finish();
                if (application.swDevicesList != null) {
                    for (int i = 0; i < 3; i++) {
                        application.swDevicesList.get(i).remove();
                        application.swDevicesList.get(i).disconnect();
                    }
                }
                application.swDevicesList = null;
                System.exit(0);

            } else if (action.equals(SELESTDEVICE)) {
                // A missing extra gives index 0; updateRound later clamps the index to the last
                // loaded user.
                select_tag = intent.getIntExtra(MyService.SELECT_TAG, 0);
                MyConfig.select_tag = select_tag;
                updateRound();
            } else if (action.equals(ACTION_REMINDINFO)) {
                String content = intent.getStringExtra(MyService.ALARMCONTENT);
                // An empty reminder text is replaced with the localized "please edit medicine"
                // string before the dialog is built.
                if (content.equals("")) {
                    content = getText(R.string.please_edt_medicine).toString();
                }
                showRemindInfoDialog(content, R.drawable.icon_medicine_blue);
            } else if (action.equals(Activity_0.UpdateAndCreate)) {
                // onResume is called directly to rerun getAllPerson and updateRound without a real
                // lifecycle change.
                MainActivity.this.onResume();
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                ScreenManager.getInstance(getApplicationContext()).finishActivity();
            } else if (action.equals("jpush")) {
                // The dialog text is the "message" extra of the broadcast.
                showCancelDialog(intent.getStringExtra("message"));
            }
        }
    };

    //用户分组视图Adapter
    List<Person> personList = null;
    /**
     * Lists up to three users plus an "add new user" row while fewer than three exist; getItem and
     * getItemId return fixed values, because the click handler reads personList directly.
     */
    BaseAdapter baseAdapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Row views are reused through the ViewHolder tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.listview_user_item, null);
                viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.photo_user = (RoundedImageView) convertView.findViewById(R.id.photo_user);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (personList == null) {
                viewHolder.photo_user.setVisibility(View.INVISIBLE);
                viewHolder.tv_name.setText(MainActivity.this.getString(R.string.ech_add_new_user));
            } else {
                // The row just past the last person is the "add" row; its photo is hidden but
                // keeps its space, so the text stays aligned.
                if (position == personList.size()) {
                    viewHolder.photo_user.setVisibility(View.INVISIBLE);
                    viewHolder.tv_name.setText(MainActivity.this.getString(R.string.ech_add_new_user));
                } else {
                    viewHolder.photo_user.setVisibility(View.VISIBLE);
                    viewHolder.tv_name.setText(personList.get(position).getUserName());
                    // Glide shows the default header image while the user's image loads.
                    Glide.with(MainActivity.this).load(personList.get(position).getUserHead()).placeholder(R.drawable.icon_man_header).centerCrop().into(viewHolder.photo_user);
                    Log.e("tag", "跟新头像：" + position);
                }
            }
            Log.e("tag", "跟新头像2：" + position);

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            // Row count rules: null gives 1 row (add only), three or more users give 3 rows (no
            // add row), otherwise size + 1; for example, 2 users give 3 rows.
            if (personList == null) {
                return 1;
            } else {
                if (personList.size() >= 3) {
                    return 3;
                } else {
                    return personList.size() + 1;
                }
            }
        }
    };

    /**
     * Caches a row's two child views inside the row's tag.
     */
    private class ViewHolder {
        TextView tv_name;
        RoundedImageView photo_user;
    }

    /**
     * Sends the user to the home screen instead of closing this activity, so the tabs and the
     * service stay alive.
     */
    void backRun() {
        //应用返回到后台
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // CLEAR_TASK together with NEW_TASK clears the task that the home intent lands in.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        this.startActivity(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back is taken over and returns true; every other key and action
        // goes to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                backRun();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Sets the hide-navigation UI flag through reflection, and only on devices where hasSmartBar
     * is true.
     */
    public static void hide(View view) {
        if (!hasSmartBar()) {
            return;
        }

        try {
            Method method = View.class.getMethod("setSystemUiVisibility", int.class);
            // The constant is read by reflection as well; if reading it fails, value stays null
            // and the invoke below throws, which the outer catch logs.
            Field field = View.class.getField("SYSTEM_UI_FLAG_HIDE_NAVIGATION");
            Object value = null;
            try {
                value = field.get(null);
            } catch (Exception e) {

            }

            method.invoke(view, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filled in setUpViews with the three dot images; updateRound indexes it from 0 to 2.
     */
    private ImageView[] imageViews = null;
    private ImageView imageView_one, imageView_two, imageView_three;
    ListView listView;
    public TabHost tabHost;
    ImageDialog imageDialog = null;
    /**
     * Set in onCreate; holds the shared device list that the receiver and the scan button read.
     */
    HBApplication application;

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("系统","onStart()");
        // Starts or restarts the service on each start; a repeated start call is delivered to the
        // running service rather than creating a second one.
        startMyService();
    }

    /**
     * Starts MyService as a foreground service on API 26 and above, and as a normal service below.
     */
    public void startMyService(){
        Intent intent = new Intent(MainActivity.this, MyService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * First asks the platform Build class for a hasSmartBar method by reflection; if that lookup
     * or call throws, it falls back to two fixed substrings in the lowercased fingerprint.
     */
    public static boolean hasSmartBar() {
        String lowerCase = Build.FINGERPRINT.toLowerCase();
        Log.i("tag", lowerCase);
        try {
            Class buildClass = Class.forName("android.os.Build");
            Method method = buildClass.getMethod("hasSmartBar");
            return ((Boolean) method.invoke(null)).booleanValue();
        } catch (Exception e) {
            if ((lowerCase.contains("meizu")) || (lowerCase.contains("flyme"))) {
                return true;
            }
            // Both device-name checks and the final return give false, so in the fallback only a
            // fingerprint match gives true.
            if ((Build.DEVICE.equals("mx")) || (Build.DEVICE.equals("m9"))) {
                return false;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics resume is reported only when MyConfig.UMENG_SDK_OPEN is set.
        if (MyConfig.UMENG_SDK_OPEN)
            MobclickAgent.onResume(this);
        // Reloads users from the database each time the screen is resumed, so edits made in other
        // screens show up here.
        getAllPerson();
        // With no users stored, the create screen opens at once with ValueSelect 0, so the app
        // asks for a first user before the header can be shown.
        if (personList != null && personList.size() > 0) {
            updateRound();
        } else {
            Intent i = new Intent(this, CreateAndUpdateUserActivity.class);
            i.putExtra(CreateAndUpdateUserActivity.ValueSelect, 0);
            startActivity(i);
        }
        // Each resume sets the stored night flag back to false.
        mySharedPreferences.saveIsNight(false);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, and the home intent is started afterwards.
        super.onBackPressed();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);

    }

    @Override
    public void onClick(View v) {
        Intent i = null;
        switch (v.getId()) {
            case R.id.image_photo:
                // Tapping the photo opens the drawer and refreshes the user list so it matches the
                // latest personList.
                slideMenu.openDrawer(line_menu);
                baseAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_scan:
                //判断是否支持蓝牙4.0设备
                if (!MyConfig.canUse) {
                    showCancelDialog(getResources().getString(R.string.unsupport_ble));
                    return;
                }
                // 判断网络是否可用
                if (!Util.hasNetwork(MainActivity.this)) {
                    showCancelDialog(getResources().getString(R.string.no_network));
                    return;
                }
                // Only a user whose id is above zero can start a scan; otherwise the click does
                // nothing.
                if (personList.get(select_tag).getUserId() > 0) {
                    // Slot choice: a user with a stored patch gets the device slot whose userId
                    // matches; otherwise the first slot with userId -1 is taken. If no slot
                    // matches, slot 0 is used; for example, slots with user ids 5, -1, -1 give
                    // slot 1 to a new user.
                    int slot = 0;
                    Patchs patchs = dataBaseUtil.loadPatchsByUserid(personList.get(select_tag).getUserId());
                    if (patchs != null) {
                        for (int j = 0; j < 3; j++) {
                            if (application.swDevicesList.get(j).userId == personList.get(select_tag).getUserId().intValue()) {
                                slot = j;
                                break;
                            }
                        }
                    } else {
                        int freeSlot = 0;
                        for (int j = 0; j < 3; j++) {
                            if (application.swDevicesList.get(j).userId == -1) {
                                freeSlot = j;
                                break;
                            }
                        }
                        slot = freeSlot;
                    }
                    i = new Intent(MainActivity.this, QRScanActivity.class);
                    // The scan screen receives the device slot and the user id, not the list index
                    // select_tag.
                    i.putExtra(MyService.SELECT_TAG, slot);
                    i.putExtra(MyService.USERID_TAG, personList.get(select_tag).getUserId());
                    startActivity(i);
                }
                break;
            case R.id.btn_menu:
                i = new Intent(MainActivity.this, PopupActivity.class);
                // Opens the popup screen for the currently selected user by id.
                i.putExtra(MyService.USERID_TAG, personList.get(select_tag).getUserId());
                Log.e("这是用户信息————", "kakakaak::" + select_tag);
                startActivity(i);
                break;
            case R.id.night_mode:
                i = new Intent(MainActivity.this, NightModeActivity.class);
                startActivity(i);
                break;
        }
    }

    void getAllPerson() {
        // Replaces the list with a fresh database load and redraws the drawer rows from it.
        personList = dataBaseUtil.loadAllPerson();
        baseAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the share SDK, which needs them to finish its login and share
        // flows.
        UMShareAPI.get(MainActivity.this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Index of the selected user in personList and in imageViews; updateRound clamps it to the
     * last user.
     */
    int select_tag = 0;

    /**
     * Shows the dot row only when there are at least two users, clamps select_tag into range, then
     * sets the header photo and name for the changed user or for the selected one.
     */
    void updateRound() {
        if (personList != null && personList.size() > 0) {
            linearLayout.setVisibility(View.GONE);
            if (personList != null && personList.size() > 1) {
                linearLayout.setVisibility(View.VISIBLE);
                // Clamping example: with 2 users and select_tag 2, the index becomes 1; dot 1
                // turns black, dot 0 gray, and dot 2 is hidden.
                if (select_tag > personList.size() - 1)
                    select_tag = personList.size() - 1;
                MyConfig.select_tag = select_tag;
                for (int i = 0; i < 3; i++) {
                    if (select_tag == i) {
                        imageViews[i].setImageResource(R.drawable.black_round);
                    } else {
                        imageViews[i].setImageResource(R.drawable.gray_round);
                    }
                    if (i >= personList.size()) {
                        imageViews[i].setVisibility(View.GONE);
                    } else {
                        imageViews[i].setVisibility(View.VISIBLE);
                    }
                }
            }

            // After an edit, MyConfig.isModify_tag names the user whose header is shown once; the
            // flag is then cleared, so later calls show the selected user again.
            if (MyConfig.isModify) {
                // An index past the list ends the method without changing the header, and the flag
                // stays set.
                if (MyConfig.isModify_tag >= personList.size())
                    return;
                // An empty head path shows the bundled default image instead of a Glide load.
                if (!personList.get(MyConfig.isModify_tag).getUserHead().equals("")) {
                    Glide.with(MainActivity.this)
                            .load(personList.get(MyConfig.isModify_tag).getUserHead())
                            .centerCrop()
                            .into(user_photo);
                } else
                    user_photo.setImageResource(R.drawable.icon_man_header);
                tv_main_title.setText(personList.get(MyConfig.isModify_tag).getUserName());
                MyConfig.isModify = false;
            } else {
                if (select_tag >= personList.size())
                    return;
                if (!personList.get(select_tag).getUserHead().equals(""))
                    Glide.with(MainActivity.this).load(personList.get(select_tag).getUserHead()).centerCrop().into(user_photo);
                else
                    user_photo.setImageResource(R.drawable.icon_man_header);
                tv_main_title.setText(personList.get(select_tag).getUserName());
            }

        } else {
            // With no users the dots are hidden and the title is cleared.
            linearLayout.setVisibility(View.GONE);
            tv_main_title.setText("");
        }
    }

    void showRemindInfoDialog(String content, int resId) {
        // Any reminder dialog still showing is cancelled first, so at most one is on screen.
        if (imageDialog != null) {
            imageDialog.cancel();
        }
        imageDialog = new ImageDialog(MainActivity.this);
        imageDialog.setImageView(resId);
        imageDialog.setContent(content);
        imageDialog.getLeftButton().setText(getText(R.string.ok));
        imageDialog.getLeftButton().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                imageDialog.dismiss();
            }
        });
        imageDialog.show();

    }

    void showCancelDialog(String info) {
        // A new dialog is made on each call, so several messages can be stacked on screen.
        final MyDialog dialog = new MyDialog(MainActivity.this);
        dialog.setContent(info);
        dialog.getLeftButton().setText(getText(R.string.ok));
        dialog.getLeftButton().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Address read when this instance is created from MyConfig; checkUpdate expects the response
     * body to be a single integer version code.
     */
    private String downloadUrlString = MyConfig.downloadUrlString;

    private void checkUpdate() {
        new Thread(new Runnable() { //new thread to connect the website
            @Override
            public void run() {
                // The worker thread gets its own Looper so the dialog in showUpdateDialog can be
                // built there; Looper.loop is reached only after that dialog is shown.
                Looper.prepare();
                try {
                    URL url = new URL(downloadUrlString);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    InputStream in = connection.getInputStream();
                    String downloadStr = inputStream2String(in);
                    // An empty response ends the check; early returns also skip Looper.loop, so
                    // the thread ends.
                    if (downloadStr == null || "".equals(downloadStr)) return;
                    // The body is trimmed before parsing, so a value such as "12\n" is read as 12;
                    // text that is not a number throws and is caught by the last catch.
                    int downloadVersionCode = Integer.valueOf(downloadStr.trim());
                    Log.e("", "download str:" + downloadStr);
                    int nowVersionCode = Util.getAppVersionCode(MainActivity.this);
                    // An update is offered only when the remote code is strictly higher; for
                    // example, remote 12 against installed 11 shows the dialog, while 11 against
                    // 11 does not.
                    if (downloadVersionCode <= nowVersionCode) {
                        return;
                    }
                    showUpdateDialog();
                } catch (MalformedURLException mue) {
                    Log.e("", "hehe 11111111111");
                    return;
                } catch (IOException ie) {
                    Log.e("", "hehe 33333333333");
                    return;
                } catch (Exception ie) {
                    Log.e("", "hehe 33333333333");
                    return;
                }
                Looper.loop();
            }
        }).start();
    }

    /**
     * Reads the stream to its end in 4096-byte chunks, decoding each chunk with the platform
     * default charset.
     */
    public String inputStream2String(InputStream in) throws IOException {
        StringBuffer out = new StringBuffer();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) {
            // Each chunk is decoded by itself, so a multi-byte character split across two reads
            // would not decode as one character.
            out.append(new String(b, 0, n));
        }
        return out.toString();
    }

    //更新app
    public void showUpdateDialog() {
        final MyDialog dialog = new MyDialog(this);
        dialog.setContent(R.string.soft_update_info);
        dialog.setLeftButtonText(R.string.cancel);
        dialog.getLeftButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setRightButtonText(R.string.ok);
        dialog.getRighrButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The package URL is saved to preferences before DownloadService starts, so it is
                // stored by the time the service runs.
                MySharedPreferences.getInstance(MainActivity.this).saveAPKUrl(MyConfig.apkUrlString);
                Intent mIntent = new Intent(MainActivity.this, DownloadService.class);
                startService(mIntent);
            }
        });
        dialog.show();
    }


}
