/*
 * Signs a user in with an email address and password, then replaces the locally stored account
 * data with what the server returns. The login button calls login(), which checks the fields and
 * posts the address, the MD5 hash of the password and device identifiers asynchronously. A status
 * of 200 clears the database, saves each returned user and each patch with a usable MAC, stores
 * the token and credentials in shared preferences, starts getAppSetting() and opens MainActivity.
 * A broadcast with the Exit action closes this screen, so the registration screen can end it after
 * a sign-up; onResume refills both fields from preferences.
 */
package com.pelvivo.login;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.pelvivo.databasemode.Patchs;
import com.pelvivo.databasemode.Person;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.smartech.BaseActivity;
import com.pelvivo.smartech.MainActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MD5Util;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.MyProgressDialog;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpProgram;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {

    /**
     * Bound in onCreate; login() and onResume() read and write these fields, so they must be found
     * before either runs.
     */
    EditText edt_phone,edt_pwd;
    MySharedPreferences mySharedPreferences;
    /**
     * Values captured when a request is sent. The response callback saves these copies rather than
     * the current field text, so edits made while the request is pending don't change what gets
     * stored.
     */
    String phoneNum = "",pwd = "";
    DataBaseUtil databaseUtil;
    /**
     * TWRegistActivity sends this action after a successful sign-up so that this screen finishes.
     */
    static public  String Exit = "com.pelvivo.login.exit";
    /**
     * Finishes this activity when the Exit action arrives. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String  action = intent.getAction();
            if(action.equals(LoginActivity.Exit)){
                LoginActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        databaseUtil = DataBaseUtil.getInstance(this);
        mySharedPreferences = MySharedPreferences.getInstance(this);
        edt_phone = (EditText) findViewById(R.id.et_phone);
        edt_pwd = (EditText) findViewById(R.id.et_password);
        // Registered for the whole life of the activity, not only while it is visible, so the exit
        // broadcast still arrives when another screen is on top. The unregisterReceiver call in
        // onDestroy pairs with this call.
        registerReceiver(receiver,new IntentFilter(Exit));
    }


    /**
     * Takes a View so it fits the onClick handler signature; it only delegates to login().
     */
    public void Login(View view){
        login();
    }

    /**
     * Opens AccountActivity with a slide-left transition, leaving this screen on the back stack.
     */
    public void bt_forget_pwd(View view){
        startActivity(new Intent(this,AccountActivity.class));
        overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
    }

    public void bt_register(View view){
        startActivity(new Intent(this,TWRegistActivity.class));
        overridePendingTransition(R.anim.enter_right,R.anim.exit_left);
    }
    /**
     * Checks run in a fixed order: address format, network, empty address, empty password. The
     * first failure shows a toast and returns before any request is made. The request sends the
     * address as verEmail with verPhone empty, verType "0", and the MD5 of the password instead of
     * the password itself.
     */
    void login(){
        if(!Util.isEmailNo(edt_phone.getText().toString())){
            showToast(getString(R.string.phone_hint).toString());
            return;
        }
        if(!Util.hasNetwork(this)){
            showToast(getString(R.string.no_network).toString());
            return;
        }
        if(TextUtils.isEmpty(edt_phone.getText())){
            showToast(getString(R.string.phone).toString());
            return;
        }
        if(TextUtils.isEmpty(edt_pwd.getText())){
            showToast(getString(R.string.pwd_hint).toString());
            return;
        }
        phoneNum = edt_phone.getText().toString();
        pwd =edt_pwd.getText().toString();
        // Both callbacks dismiss this dialog, so it stays up until the server answers or the
        // request fails.
        final MyProgressDialog progressDialog = new MyProgressDialog(this);
        progressDialog.setContent(getText(R.string.login_getting).toString());
        progressDialog.show();
        SelletixHttpProgram program = new SelletixHttpProgram();
        program.add("verPhone","");
        program.add("verEmail",phoneNum);
        program.add("verPassword", MD5Util.md5(pwd));
        program.add("deviceToken", Util.getPhoneID(this));
        program.add("verType","0");
        program.add("verDevice",Util.getVerDevice(this));
        SelletixHttpClient selletixHttpClient = new SelletixHttpClient(MyConfig.IP+"appmember/login");
        selletixHttpClient.postAsync(program, new SelletixHttpCallBack(){

            @Override
            public void onFailure(String requestUrl,IOException err) {
                progressDialog.dismiss();
                showToast(getString(R.string.login_fail).toString());
            }

            @Override
            public void onResponse(String resString) {
                progressDialog.dismiss();
                Log.e("tag","login response received");
                try {
                    // A non-JSON body or any missing required key throws JSONException, which is
                    // caught below and shows login_fail. Writes already made stay in place; for
                    // example, if "account" is missing, the users have already been cleared and
                    // saved again.
                    JSONObject result = new JSONObject(resString);
                    int status = result.getInt("status");
                    //成功
                    if(status == 200){
                        // deleteALL runs before anything is saved, so the local data reflects only
                        // this response.
                        showToast(getText(R.string.login_success).toString());
                        //删除之前数据
                        databaseUtil.deleteALL();
                        //存用户一条或者多条
                        JSONArray jsonArrayUser = result.getJSONArray("users");
                        // Each user object becomes a Person. userInfo is optional and defaults to
                        // an empty string. Every other key is required, and one missing key aborts
                        // the whole parse.
                        if(jsonArrayUser!=null&&jsonArrayUser.length()>0){
                            for(int i=0;i<jsonArrayUser.length();i++){
                                JSONObject user = (JSONObject) jsonArrayUser.opt(i);
                                int userId = user.getInt("userId");
                                    int userStatus = user.getInt("userStatus");
                                int userSex = user.getInt("userSex");
                                String userName = user.getString("userName");
                                String userInfo = "";
                                if(user.has("userInfo")){
                                    userInfo = user.getString("userInfo");
                                }
                                String userBirthday = user.getString("userBirthday");

                                String userHead = user.getString("userHead");
                                int accId = user.getInt("accId");
                                Person person = new Person();
                                person.setUserId(userId);
                                person.setUserStatus(userStatus);
                                person.setUserSex(userSex);

                                person.setUserName(userName);
                                person.setUserBirthday(userBirthday);
                                person.setUserHead(userHead);
                                person.setUserInfo(userInfo);
                                person.setAccId(accId);
                                databaseUtil.savePerson(person);
                            }
                        }
                        //存account一条
                        JSONObject jsonObject = result.getJSONObject("account");
                        // Only these four account fields are kept, and all of them go to
                        // preferences below.
                        String createTime = jsonObject.getString("createTime");
                        String token = jsonObject.getString("token");
                        int verStatus = jsonObject.getInt("verStatus");
                        String verPhone = jsonObject.getString("verPhone");
                        //保存到应用
                        mySharedPreferences.savePwd(pwd);
                        mySharedPreferences.savePhoneNum(phoneNum);
                        mySharedPreferences.saveToken(token);
                        mySharedPreferences.saveUserLoginPhoneNum(verPhone);
                        mySharedPreferences.saveVerStatus(verStatus);
                        mySharedPreferences.saveCreateTime(createTime);

                        mySharedPreferences.saveIsLogined(true);

                        // Must come after saveToken, because getAppSetting reads the token back
                        // from preferences. It runs asynchronously, and MainActivity opens without
                        // waiting for it.
                        getAppSetting();
                        //存patchs多条
                        JSONArray jsonArrayPatch = result.getJSONArray("patchs");
                        // Stored patches are cleared on every successful login, even when the
                        // response lists none, so the local list matches the server.
                        databaseUtil.deleteAllPatchs();
                        if(jsonArrayPatch!=null&&jsonArrayPatch.length()>0){
                            for(int i=0;i<jsonArrayPatch.length();i++){
                                JSONObject patch = (JSONObject)jsonArrayPatch.opt(i);
                                int userId = patch.getInt("userId");
                                String patchId = patch.getString("patchId");
                                String patchMac = patch.getString("patchMac");
                                // Addresses shorter than 12 characters are skipped. A 17-character
                                // value is kept as it is. Any other length has its first 12
                                // characters split into pairs joined by colons, so "A1B2C3D4E5F6"
                                // becomes "A1:B2:C3:D4:E5:F6". For a 14-character value, only the
                                // first 12 characters are used.
                                if(patchMac.length() < 12){//没有完整地址的贴片无法连接，不存
                                    continue;
                                }
                                Patchs patchs = new Patchs();
                                patchs.setUserId(userId);
                                patchs.setPatchId(patchId);
                                if(patchMac.length() == 17){
                                    patchs.setPatchMac(patchMac);
                                }else {
                                    patchs.setPatchMac(patchMac.substring(0,2)+":"+
                                            patchMac.substring(2,4)+":"+
                                            patchMac.substring(4,6)+":"+
                                            patchMac.substring(6,8)+":"+
                                            patchMac.substring(8,10)+":"+
                                            patchMac.substring(10,12));
                                }
                                patchs.setFlag(0);
                                databaseUtil.savePaths(patchs);
                            }
                        }
                        Intent intent = new Intent(LoginActivity.this,MainActivity.class);
                        startActivity(intent);
                        // The alias is the MD5 of the entered address, not the address itself;
                        // mAliasCallback logs the outcome.
                        JPushInterface.setAliasAndTags(getApplicationContext(), MD5Util.md5(phoneNum),null, mAliasCallback);
                        // Finishing after MainActivity starts means Back from the main screen does
                        // not return here.
                        LoginActivity.this.finish();
                        overridePendingTransition(R.anim.enter_right, R.anim.exit_left);

                    }else{
                        // Every non-200 status shows the same message, whatever reason the server
                        // gives.
                        showToast(getText(R.string.ech_login_fail).toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(getText(R.string.login_fail).toString());
                }
            }
        });
    }
    /**
     * Fetches the user's alarm and unit settings with the stored token and copies them into
     * preferences. All fields are read before anything is saved, so a missing key leaves
     * preferences untouched. Network failures and non-200 statuses are ignored without any
     * message.
     */
    protected void getAppSetting(){
        SelletixHttpProgram program = new SelletixHttpProgram();
        program.add("token",mySharedPreferences.getToken());
        SelletixHttpClient selletixHttpClient = new SelletixHttpClient(MyConfig.IP + "appmember/getUserAppSet");
        selletixHttpClient.postAsync(program, new SelletixHttpCallBack() {
            @Override
            public void onFailure(String requestUrl, IOException err) {

            }
            @Override
            public void onResponse(String resString) {
                Log.e("tag","resString:"+resString);
                try {
                    JSONObject jsonRoot = new JSONObject(resString);
                    String message = jsonRoot.getString("message");
                    int status = jsonRoot.getInt("status");
                    //成功
                    if(status == 200){
                        JSONObject data = jsonRoot.getJSONObject("data");
                        //报警设置

                        String alarmTemp = data.getString("alarmTemp");
                        int hiTemp = data.getInt("hiTemp");
                        boolean hiTempAlarm = false;//是否提醒
                        // A value of 0 turns the alarm on and any other value turns it off; a
                        // hiTemp of 1 saves false.
                        if(hiTemp == 0){
                            hiTempAlarm = true;
                        }else{
                            hiTempAlarm = false;
                        }

                        boolean dropOffAlarm = false;//设备丢失

                        // Same rule as hiTemp: 0 turns the lost-device alarm on, and anything else
                        // turns it off.
                        int dropOff = data.getInt("dropOff");
                        if(dropOff == 0){
                            dropOffAlarm = true;

                        }else{
                            dropOffAlarm = false;

                        }
                        int metric = data.getInt("tempUnit");//温度设置
                        int setId = data.getInt("setId");
                        mySharedPreferences.saveWainAction(hiTempAlarm);
                        mySharedPreferences.saveLostDeviceWainAction(dropOffAlarm);
                        // The alarm temperature is saved only if it parses as a number. Otherwise
                        // it is blanked locally, which skips the conversion below and leaves the
                        // previously saved temperature unchanged.
                        try {
                            Double.parseDouble(alarmTemp);
                            mySharedPreferences.saveWainTemp(alarmTemp);
                        } catch (NumberFormatException e) {
                            alarmTemp = "";//不是数字：保留原来的报警温度
                        }
                        // When tempUnit is 1, the value just saved is treated as Celsius,
                        // converted by Util.centigradeToFahrenheit, rounded to one decimal and
                        // saved again over the first value.
                        if(metric == 1){
                            if(!alarmTemp.equals("")){
                                double d = Util.centigradeToFahrenheit(Double.parseDouble(alarmTemp));
                                d = Util.roundToOneDecimal(d);
                                mySharedPreferences.saveWainTemp(""+d);
                            }

                        }
                        // setId is stored as a string by appending it to an empty string.
                        mySharedPreferences.saveMetric(metric);
                        mySharedPreferences.saveSetId(setId+"");
                    }
                } catch (JSONException e) {
                    Log.i("login","是否报错");
                }
            }
        });
    }


    /**
     * Logs the result of the alias registration. Code 0 and code 6002 each get their own message;
     * every other code is logged with its number.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    Log.e("Login","Set tag and alias success");
                    break;
                case 6002:
                    Log.e("Login","Failed to set alias and tags due to timeout. Try again after 60s.");
                    break;
                default:
                    Log.e("Login", "Failed with errorCode = " + code);
            }

        }

    };
    /**
     * Holds the last toast shown, so the next call can cancel it and a new message replaces the
     * old one instead of queuing behind it.
     */
    Toast toast = null;
    @SuppressLint("WrongConstant")
    void showToast(String text){
        if(toast!=null){
            toast.cancel();
        }
        View view = getLayoutInflater().inflate(R.layout.toastshow,null);
        TextView textView = (TextView)view.findViewById(R.id.toastshow);
        textView.setText(text);
        toast = new Toast(this);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0,0);
        // 1500 is passed directly and is not one of the Toast LENGTH_ constants, which is why the
        // WrongConstant lint warning is suppressed.
        toast.setDuration(1500);
        toast.setView(view);
        toast.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(MyConfig.UMENG_SDK_OPEN){
            MobclickAgent.onResume(this);
        }
        // Runs on the first display and on every return to this screen. The fields stay empty
        // until a successful login has saved values.
        edt_phone.setText(mySharedPreferences.getPhoneNum());
        edt_pwd.setText(mySharedPreferences.getPwd());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(MyConfig.UMENG_SDK_OPEN){
            MobclickAgent.onPause(this);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
    }
}
