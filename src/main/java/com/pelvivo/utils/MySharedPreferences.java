/*
 * Wraps Android SharedPreferences in typed save and get pairs for login data, device state, alarm
 * settings and notification switches. Each getInstance call builds a new wrapper that opens one
 * named preferences file and one Editor kept for the wrapper's life. Every save method changes one
 * entry and commits at once. Every get method reads its key and returns a default when the key is
 * absent. Wrappers over the same file name see the same stored data, so a value saved through one
 * is read by the others.
 */
package com.pelvivo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvivo.smartech.R;

public class MySharedPreferences {
    /*声明name名称*/
    private final String ONE_NAME = "one";
    private final String TWO_NAME = "two";
    private final String THREE_NAME = "three";
    private final String ALL_NAME = "allname";
    /**
     * The single file this wrapper reads. A constructor chooses it once and nothing reassigns it.
     */
    private SharedPreferences preferences;
    /**
     * One Editor serves every save method. Each save commits straight after its put, so no change
     * waits for a later call.
     */
    private SharedPreferences.Editor editor;
    /**
     * Holds the application context, not the caller's, so a wrapper kept by an Activity does not
     * keep that Activity alive. It also supplies the package name for the default sound URIs.
     */
    private Context mContext;

    /*分别存取不同的名字的SharePreferences*/
    public static MySharedPreferences getInstance(Context context, int which_name) {
        // Returns a new wrapper on every call, not a cached one, so two calls give two objects
        // over the same file.
        return new MySharedPreferences(context, which_name);
    }

    /**
     * which_name picks the file: 0 opens "one", 1 opens "two", and any other value, such as 2, -1
     * or 99, opens "three".
     */
    private MySharedPreferences(Context context, int which_name){
        mContext = context.getApplicationContext();
        if (which_name == 0) {
            preferences = mContext.getSharedPreferences(ONE_NAME, Context.MODE_PRIVATE);
        } else if(which_name == 1) {
            preferences = mContext.getSharedPreferences(TWO_NAME, Context.MODE_PRIVATE);
        }else {
            preferences = mContext.getSharedPreferences(THREE_NAME, Context.MODE_PRIVATE);
        }
        editor = preferences.edit();
    }
    /* 不指定名字，全部放在一起*/
    public static MySharedPreferences getInstance(Context context){
        // Opens the "allname" file, which is separate from the three numbered ones, so a value
        // saved here is not read through getInstance(context, 0).
        return new MySharedPreferences(context);
    }
    private MySharedPreferences(Context context){
        mContext = context.getApplicationContext();
        preferences = mContext.getSharedPreferences(ALL_NAME, Context.MODE_PRIVATE);

        editor = preferences.edit();
    }

    public void saveIsNight(boolean isNight){
        editor.putBoolean("IsNight", isNight);
        // commit writes synchronously on the calling thread. Its boolean result is ignored here,
        // as in every other save method.
        editor.commit();
    }

    public boolean getIsNight(){
        return preferences.getBoolean("IsNight", false);
    }

    public String getAPKUrl(){
        return preferences.getString("APKUrl", "");
    }

    public void saveAPKUrl(String url){
        editor.putString("APKUrl", url);
        editor.commit();
    }

    public void savePathsID(String pathsid){
        editor.putString("pathsid", pathsid);
        editor.commit();
    }

    public String getPathsID(){
        return preferences.getString("pathsid", "");

    }
    public void saveBluAdress(String Adress){
        Log.e("tag", "myshare str:"+Adress);
        editor.putString("BluAdress", Adress);
        editor.commit();
    }

    public String getBluAdress(){
        return preferences.getString("BluAdress", "");

    }
    public void saveTemp(String temp){
        editor.putString("temp", temp);
        editor.commit();
    }

    public String getTemp(){
        return preferences.getString("temp", "");

    }
    public void saveTempFlag(String tempflag){
        editor.putString("TempFlag", tempflag);
        editor.commit();
    }

    public String getTempFlag(){
        return preferences.getString("TempFlag", "");

    }

    public void saveBattery(String  battery){
        editor.putString("battery", battery);
        editor.commit();
    }

    public String getBattery(){
        return preferences.getString("battery", "");

    }

    public void saveIsFirstUse(boolean isFirstUse){
        editor.putBoolean("IsFirstUse", isFirstUse);
        editor.commit();
    }

    public boolean getIsFirstUse(){
        // Defaults to true, so a fresh install reports first use until saveIsFirstUse(false) is
        // called.
        return preferences.getBoolean("IsFirstUse", true);
    }

    public void saveIsLogined(boolean isLogined){
        editor.putBoolean("IsLogined", isLogined);
        editor.commit();
    }

    public boolean getIsLogined(){
        // False until a login state is saved.
        return preferences.getBoolean("IsLogined", false);
    }

    public void saveUserLoginPhoneNum(String LoginPhoneNum){
        editor.putString("LoginPhoneNum", LoginPhoneNum);
        editor.commit();
    }

    public String getUserLoginPhoneNum(){
        return preferences.getString("LoginPhoneNum", "");
    }

    public void saveUserLoginHeadURL(String LoginHeadURL){
        editor.putString("LoginHeadURL", LoginHeadURL);
        editor.commit();
    }

    public String getUserLoginHeadURL(){
        return preferences.getString("LoginHeadURL", "");
    }

    public void saveUserLoginBirthday(long LoginBirthday){
        editor.putLong("LoginBirthday", LoginBirthday);
        editor.commit();
    }

    public long getUserLoginBirthday(){
        // Returns 0 when no birthday has been stored.
        return preferences.getLong("LoginBirthday", 0);
    }

    public void saveUserSex(int sex){
        editor.putInt("sex", sex);
        editor.commit();
    }

    public int getUserSex(){
        return preferences.getInt("sex", 0);
    }

    public void saveUserId(int UserId){
        editor.putInt("UserId", UserId);
        editor.commit();
    }

    public int getUserId(){
        // Returns -1 when no id is stored, unlike getAccId, which falls back to 0.
        return preferences.getInt("UserId", -1);
    }

    public void saveAccId(int accid){
        editor.putInt("accid", accid);
        editor.commit();
    }

    public int getAccId(){
        return preferences.getInt("accid", 0);
    }

    public void saveWainAction(boolean wainAction){
        editor.putBoolean("wainAction", wainAction);
        editor.commit();
    }

    public boolean getWainAction(){
        // Defaults to true, so the warning is on until it is switched off.
        return preferences.getBoolean("wainAction", true);
    }

    public void saveMetric(int metric){
        editor.putInt("metric", metric);
        editor.commit();
    }

    public int getMetric(){
        return preferences.getInt("metric", 0);
    }

    public void saveWainTemp(String wainTemp){
        editor.putString("wainTemp", wainTemp);
        editor.commit();
    }

    public String getWainTemp(){
        // Returns the text "38.0" when no threshold has been saved. The threshold is kept as a
        // string, not a number.
        return preferences.getString("wainTemp", "38.0");
    }

    public void saveHasInsertTestData(boolean has){
        editor.putBoolean("InsertTestData", has);
        editor.commit();
    }

    public boolean getHasInsertTestData(){
        return preferences.getBoolean("InsertTestData", false);
    }

    public void saveInfoNotificationEnable(boolean enable){
        editor.putBoolean("InfoNotificationEnable", enable);
        editor.commit();
    }

    public boolean getInfoNotificationEnable(){
        // The three notification switches each default to true and are stored under separate keys,
        // so turning one off leaves the others on.
        return preferences.getBoolean("InfoNotificationEnable", true);
    }

    public void saveCheckNotificationEnable(boolean enable){
        editor.putBoolean("CheckNotificationEnable", enable);
        editor.commit();
    }

    public boolean getCheckNotificationEnable(){
        return preferences.getBoolean("CheckNotificationEnable", true);
    }

    public void saveMedicineNotificationEnable(boolean enable){
        editor.putBoolean("MedicineNotificationEnable", enable);
        editor.commit();
    }

    public boolean getMedicineNotificationEnable(){
        return preferences.getBoolean("MedicineNotificationEnable", true);
    }

    public void saveNotDisturbStartTime(String time){
        editor.putString("NotDisturbStartTime", time);
        editor.commit();
    }

    public String getNotDisturbStartTime(){
        // Defaults to "1200" when unset. Start and end are separate keys, so saving one leaves the
        // other unchanged.
        return preferences.getString("NotDisturbStartTime", "1200");
    }

    public void saveNotDisturbEndTime(String time){
        editor.putString("NotDisturbEndTime", time);
        editor.commit();
    }

    public String getNotDisturbEndTime(){
        // Defaults to "1500" when unset.
        return preferences.getString("NotDisturbEndTime", "1500");
    }

    public String getLostDeviceVoicePath(){
        // The default is an android.resource URI built on each call from the package name and the
        // raw resource id. This class has no setter for this key.
        return preferences.getString("LostDeviceVoicePath", "android.resource://"+mContext.getPackageName()+"/"+R.raw.lost_device);
    }

    public String getDisconnectVoicePath(){
        // Uses the same default scheme, pointing at the disconnect sound. This class has no setter
        // for this key.
        return preferences.getString("DisconnectVoicePath", "android.resource://"+mContext.getPackageName()+"/"+R.raw.disconnect);
    }

    public String getAlarmVoicePath() {
        // Uses the same default scheme, pointing at the alarm sound, and again has no setter here.
        return preferences.getString("AlarmVoicePath", "android.resource://" + mContext.getPackageName() + "/" + R.raw.alarm);
    }

    public void saveHightTempVoicePath(String path){
        // Saves under the key "path", which is the key getHightTempVoicePath reads.
        editor.putString("path", path);
        editor.commit();
    }
    public String getHightTempVoicePath() {
        // Falls back to the default_ring raw resource until a path is saved.
        return preferences.getString("path", "android.resource://" + mContext.getPackageName() + "/" + R.raw.default_ring);
    }

    public void saveToken(String token){
        editor.putString("token", token);
        editor.commit();
    }

    public String getToken(){
        return preferences.getString("token", "");
    }

    public void saveVerStatus(int status) {
        // Stored under the plain key "status"; getVerStatus returns 0 when it is absent.
        editor.putInt("status", status);
        editor.commit();
    }

    public int getVerStatus() {
        return preferences.getInt("status", 0);
    }

    public void saveCreateTime(String createTime) {
        editor.putString("createtime", createTime);
        editor.commit();
    }

    public String getCreateTime() {
        return preferences.getString("createtime", "");

    }

    public void saveHightTempWainTime(long time){
        editor.putLong("HightTempWainTime", time);
        editor.commit();
    }

    public long getHightTempWainTime(){
        // Returns 0 when no warning time has been stored.
        return preferences.getLong("HightTempWainTime", 0);
    }

    public void saveHightTempWainFlag(boolean flag){
        editor.putBoolean("HightTempWainFlag", flag);
        editor.commit();
    }

    public boolean getHightTempWainFlag(){
        // False until a warning flag is saved.
        return preferences.getBoolean("HightTempWainFlag", false);
    }

    public void saveLostDeviceWainAction(boolean wain){
        editor.putBoolean("LostDeviceWainAction", wain);
        editor.commit();
    }

    public boolean getLostDeviceWainAction(){
        // Defaults to true, so the lost-device warning is on until it is switched off.
        return preferences.getBoolean("LostDeviceWainAction", true);
    }
    public void saveLostDeviceTime(long time){
        editor.putLong("LostDeviceTime", time);
        editor.commit();
    }

    public long getLostDeviceTime(){
        return preferences.getLong("LostDeviceTime", 0);
    }

    public void saveLostDeviceWainFlag(boolean flag){
        editor.putBoolean("LostDeviceWainFlag", flag);
        editor.commit();
    }

    public boolean getLostDeviceWainFlag(){
        return preferences.getBoolean("LostDeviceWainFlag", false);
    }

    public void saveLostDeviceCanWainFlag(boolean flag){
        editor.putBoolean("LostDeviceCanWainFlag", flag);
        editor.commit();
    }

    public boolean getLostDeviceCanWainFlag(){
        // Defaults to false, unlike getLostDeviceWainAction, which defaults to true.
        return preferences.getBoolean("LostDeviceCanWainFlag", false);
    }

    public void saveSetId(String SetId){
        editor.putString("SetId", SetId);
        editor.commit();
    }

    public String getSetId(){
        return preferences.getString("SetId", "");
    }

    public void saveSetingUploadSuccess(boolean flag){
        editor.putBoolean("SetingUploadSuccess", flag);
        editor.commit();
    }

    public boolean getSetingUploadSuccess(){
        // Defaults to true, so the settings count as uploaded when nothing has been stored.
        return preferences.getBoolean("SetingUploadSuccess", true);
    }

    public void savePhoneNum(String phoneNum){
        editor.putString("PhoneNum", phoneNum);
        editor.commit();
    }

    public String getPhoneNum(){
        return preferences.getString("PhoneNum", "");
    }

    public void savePwd(String pwd){
        // The password is not kept in this plain file (backups and rooted phones can read it): a
        // copy an earlier version kept is removed, and getPwd gives "" so it is typed at login.
        editor.remove("Pwd");
        editor.commit();
    }

    public String getPwd(){
        return preferences.getString("Pwd", "");
    }

    public void saveUsidTime(String usid, String time){
        // The key is usid and time joined with no separator. ("u1","0305") uses "u10305", and so
        // does ("u10","305"), so those two pairs share one flag.
        String key = usid+time;
        editor.putBoolean(key, true);
        editor.commit();
    }

    public boolean getUsidTime(String usid, String time){
        String key = usid+time;
        // Returns false for any pair never saved. saveUsidTime writes only true and no method here
        // removes the key, so once a flag is set it stays set.
        return preferences.getBoolean(key, false);
    }

    public void saveData(String time, long data){
        // The time text itself is the key, in the same file as every named setting. getData
        // returns 0 for a time never saved.
        editor.putLong(time, data);
        editor.commit();
    }

    public long getData(String time){
        return preferences.getLong(time, 0);
    }

    public void savePrivacyPolicy(boolean privacy){
        editor.putBoolean("PrivacyPolicy", privacy);
        editor.commit();
    }

    public boolean getPrivacyPolicy(){
        // False until the policy has been accepted and saved.
        return preferences.getBoolean("PrivacyPolicy", false);
    }

    public void saveSelfstarting(boolean Selfstarting){
        editor.putBoolean("Selfstarting", Selfstarting);
        editor.commit();
    }

    public boolean getSelfstarting(){
        return preferences.getBoolean("Selfstarting", false);
    }

    public void saveMask(boolean Mask){
        editor.putBoolean("Mask", Mask);
        editor.commit();
    }

    public boolean getMask(){
        // Defaults to false when nothing is stored.
        return preferences.getBoolean("Mask", false);
    }
}
