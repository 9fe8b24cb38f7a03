/*
 * Shows a popup menu with four panels. One panel broadcasts a screenshot request, one opens the
 * medicine-adding screen, one opens the reminder list, and one opens a dialog whose confirm button
 * posts a dose record. onCreate reads the user id from the launching intent and loads the
 * preference and database helpers before initView wires the click listeners. save checks the
 * network and uploads the current time with empty drug and symptom fields. On a 200 status it
 * stores the returned record locally and shows a success dialog whose OK button closes the
 * activity.
 */
package com.pelvivo.smartech;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.databasemode.CoolingRecordInfo;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.home.AddMedcineActivity;
import com.pelvivo.service.MyService;
import com.pelvivo.usercenter.RemindListActivity;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.DialogTempDown;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpFileProgram;
import com.selletix.comyouhttp.SelletixHttpProgram;
import com.selletix.comyouhttp.SelletixHttpUploadCallBack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra key that the medicine panel sends to AddMedcineActivity, always with the value
     * 2.
     */
    public static String CHECKNUM = "checknum";
    public static String SLIDE = "com.pelvivo.samrtech.selestdevice";

    private LinearLayout layout01;
    private LinearLayout layout02;
    private LinearLayout layout03;

    int userId = 0;
    MySharedPreferences mySharedPreferences;
    DataBaseUtil databaseUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_popup);
        // Falls back to -1 when the launcher gave no user id; that -1 is then sent as "-1" in save
        // and passed on in the medicine extras.
        userId = getIntent().getIntExtra(MyService.USERID_TAG, -1);
        mySharedPreferences = MySharedPreferences.getInstance(this);
        // Must run before any code that reads list_preferences; it also reassigns
        // mySharedPreferences to the same default instance fetched on the line above.
        addListMySharedPreferences();
        databaseUtils = DataBaseUtil.getInstance(this);
        initView();
    }

    private void initView() {
        layout01 = (LinearLayout) findViewById(R.id.llayout01);
        layout02 = (LinearLayout) findViewById(R.id.llayout02);
        layout03 = (LinearLayout) findViewById(R.id.llayout03);

        layout01.setOnClickListener(this);
        layout02.setOnClickListener(this);
        layout03.setOnClickListener(this);
        findViewById(R.id.llayout05).setOnClickListener(this);
    }


    /**
     * Returns true to consume the event, so the first touch that no panel consumes finishes the
     * popup.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.llayout05:
                // The broadcast action constant comes from MyService; the popup closes right after
                // sending it.
                sendBroadcast(new Intent(MyService.SCREEN_SHOT));
                finish();
                break;
            case R.id.llayout01:
                showMedOrWaterDialog();
                break;
            case R.id.llayout02:
                // Forwards the user id under MyService.VALUE_TAG and CHECKNUM = 2, then finishes
                // so the popup does not remain behind the new screen.
                Intent intents = new Intent(PopupActivity.this, AddMedcineActivity.class);
                intents.putExtra(CHECKNUM, 2);
                intents.putExtra(MyService.VALUE_TAG, userId);
                startActivity(intents);
                finish();
                break;
            case R.id.llayout03:
                Intent i = new Intent();
                i.setClass(this, RemindListActivity.class);
                startActivity(i);
                finish();
                break;
        }
    }


    /**
     * Holds the last instance fetched; being non-null marks list_preferences as already filled, so
     * repeated calls add no duplicates.
     */
    MySharedPreferences preferences = null;
    ArrayList<MySharedPreferences> list_preferences = new ArrayList<>();

    /**
     * Fills list_preferences with the instances for indexes 0, 1 and 2, in that order, on the
     * first call only.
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
     * Posts a dose of type "1" for userId and, on success, saves the server's copy through
     * databaseUtils; without a network it only shows a toast and sends nothing.
     */
    void save() {
        if (!Util.hasNetwork(this)) {
            showToast(getString(R.string.no_network));
            return;
        }
        // Keeps the first 16 characters of the formatted time, so the formatter must return at
        // least 16 characters or substring throws.
        String time = Util.formatTimeLongToString(System.currentTimeMillis()).substring(0, 16);
        final MyProgressDialog myProgressDialog = new MyProgressDialog(this);
        myProgressDialog
                .setContent(this.getResources().getString(R.string.saving));
        myProgressDialog.show();
        SelletixHttpProgram program = new SelletixHttpProgram();
        program.add("token", mySharedPreferences.getToken());
        program.add("type", "1");
        program.add("drugsName", "");
        program.add("doseTime", time);
        program.add("userId", "" + userId);
        program.add("symptom", "");
        SelletixHttpClient client = new SelletixHttpClient(MyConfig.IP
                + "apptem/addDose");
        SelletixHttpFileProgram fileProgram = new SelletixHttpFileProgram();
        try {
            // Attaches an empty temporary file; if creating it throws, the form goes out without a
            // "file" part but the post still happens.
            fileProgram.add("file", File.createTempFile("123", "123"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i("tag", "update 1111111");
        client.postFile(program, fileProgram, new SelletixHttpUploadCallBack() {
            @Override
            public void onResponse(String reString) {
                // The progress dialog is dismissed before parsing, so it closes on every response,
                // including malformed ones.
                myProgressDialog.dismiss();
                Log.e("tag", "userId:" + userId + ("reString:" + reString));
                try {
                    // A missing "status", "data" or any listed field throws JSONException, which
                    // reaches the same save_fail toast as a non-200 status, and nothing is stored.
                    JSONObject result = new JSONObject(reString);
                    int status = result.getInt("status");
                    if (status == 200) {
                        JSONObject jsonObject = result.getJSONObject("data");
                        String createTimeStr = jsonObject.getString("createTime");
                        String systemTime = jsonObject.getString("systemTime");
                        String doseTime = jsonObject.getString("doseTime");
                        String notePic = jsonObject.getString("notePic");
                        String createDate = jsonObject.getString("createDate");
                        int doseId = jsonObject.getInt("doseId");
                        int type = jsonObject.getInt("type");
                        String symptom = jsonObject.getString("symptom");
                        String drugsName = jsonObject.getString("drugsName");
                        CoolingRecordInfo info = new CoolingRecordInfo();
                        info.setCreateDate(createDate);
                        info.setCreateTime(createTimeStr);
                        info.setDoseTime(doseTime);
                        info.setDrugsName(drugsName);
                        info.setNotePic(notePic);
                        info.setSymptom(symptom);
                        info.setSystemTime(systemTime);
                        info.setDoseId(doseId);
                        info.setType(type);
                        // The stored user id is this activity's userId, not a value from the
                        // response.
                        info.setUserId(userId);
                        databaseUtils.saveCoolingRecordInfo(info);
                        showSuccessDialog(getResources().getString(R.string.save_success));

                    } else {
                        showToast(getResources().getString(R.string.save_fail));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(getResources().getString(R.string.save_fail));
                }
            }

            @Override
            public void onFailure(String url, IOException exception) {
                myProgressDialog.dismiss();
                showToast(getResources().getString(R.string.save_fail));
            }

            @Override
            public void onProgress(float percent) {

            }
        });
    }

    /**
     * Most recent toast, kept so the next showToast can cancel it and toasts do not queue.
     */
    Toast toast = null;
    double density;

    /**
     * The lint suppression covers setDuration(1500), which passes a raw number instead of a Toast
     * length constant.
     */
    @SuppressLint("WrongConstant")
    void showToast(String content) {
        if (toast != null) {
            toast.cancel();
        }
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toastshow, null);
        TextView text = (TextView) layout.findViewById(R.id.toastshow);
        text.setText(content);
        toast = new Toast(this);
        density = getResources().getDisplayMetrics().density;
        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(1500);
        toast.setView(layout);
        toast.show();
    }


    /**
     * Confirming this dialog both dismisses it and finishes the popup, ending the save flow.
     */
    void showSuccessDialog(String content) {
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setTitle(getString(R.string.Saved));
        myDialog.setContent(content);
        myDialog.getLeftButton().setText(getText(R.string.ok));
        myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
                finish();
            }
        });
        myDialog.show();
    }


    /**
     * The current medicine-or-water dialog, kept so a new one can replace it.
     */
    DialogTempDown tempDown = null;

    /**
     * Cancels any earlier dialog before building a new one, so repeated taps leave only one open;
     * cancel closes the popup, while confirm calls save and leaves this dialog showing.
     */
    void showMedOrWaterDialog() {
        if (tempDown != null) {
            tempDown.cancel();
        }
        tempDown = new DialogTempDown(this);
        tempDown.getLeftButton().setText(getText(R.string.cancel));
        tempDown.getRighrButton().setText(getText(R.string.ok));
        tempDown.getLeftButton().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tempDown.dismiss();
                        finish();
                    }
                });
        tempDown.getRighrButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        tempDown.show();
    }


}
