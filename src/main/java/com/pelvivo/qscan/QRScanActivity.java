/*
 * Binds a patch to one of the app's device slots from a scanned or typed 9-character code.
 * onScanResult asks the server whether the code may be bound; on success it derives a short
 * address from the code, checks the local database, and scanDevice runs a BLE scan of up to 30
 * seconds for a MAC containing that address. A match goes through the handler to bindDevice and
 * bindPid, which register the patch with the server and, on success, rewrite the slot chosen by
 * select_tag in the device list, database and per-slot preferences, connect, notify MyService and
 * open BindDeviceActivity. Every error dialog closes the screen.
 */
package com.pelvivo.qscan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.pelvivo.ble.SWDeviceScanManager;
import com.pelvivo.databasemode.Patchs;
import com.pelvivo.databasemode.Person;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.login.LoginActivity;
import com.pelvivo.service.MyService;
import com.pelvivo.smartech.HBApplication;
import com.pelvivo.smartech.MainActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpProgram;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("LongLogTag")
public class QRScanActivity extends FragmentActivity {
    HBApplication application;
    private CaptureFragment captureFragment;
    MySharedPreferences mySharedPreferences;
    MyProgressDialog progressDialog;
    DataBaseUtil dataBaseUtil;
    EditText et_code;
    /**
     * select_tag indexes both swDevicesList and list_preferences, which holds three entries, so it
     * must be 0 to 2.
     */
    int select_tag = 0,userId = 0;
    /**
     * A failed decode shows the bind-failure dialog, whose button closes the screen.
     */
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            onScanResult(result);
        }

        @Override
        public void onAnalyzeFailed() {
            showCancelDialog(getResources().getString(R.string.bind_fail));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code);

        captureFragment = new CaptureFragment();
        // 为二维码扫描界面设置定制化界面
        CodeUtils.setFragmentArgs(captureFragment, R.layout.my_camera);
        captureFragment.setAnalyzeCallback(analyzeCallback);

        /**
         * 替换我们的扫描控件
         */
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();
        // userId falls back to -1 when the starting intent lacks it, and is then sent to the
        // server as "-1".
        Intent p_intent = getIntent();
        select_tag = p_intent.getIntExtra(MyService.SELECT_TAG,0);
        Log.i("ZalvaZo_Api_Wrist_Android","select_tag:"+select_tag);
        userId = p_intent.getIntExtra(MyService.USERID_TAG,-1);
        mySharedPreferences = MySharedPreferences.getInstance(this);
        addListMySharedPreferences();
        this.application = (HBApplication) this.getApplication();
        dataBaseUtil = DataBaseUtil.getInstance(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment transaction in onCreate is committed asynchronously, so the manual-entry
        // field inside the fragment's layout is looked up here, once the fragment's view exists.
        et_code = (EditText) captureFragment.getView().findViewById(R.id.et_code);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A scan still running is ended first; its end may queue the bind, which goes with the
        // timeout below, so neither binds nor shows a dialog after the screen has gone.
        BleManager.getInstance().cancelScan();
        handler.removeCallbacksAndMessages(null);
    }

    public void backAction(View v) {
        this.finish();
    }

    /**
     * scan_flag drops later scan results once the server has accepted a code; scan_flag_2 lets
     * only the first refused result show a dialog, so continuous scanning of a refused code does
     * not stack dialogs.
     */
    boolean scan_flag = false;
    boolean scan_flag_2 = false;

    /**
     * These carry the code and the matched device from onScanResult through the scan to bindPid.
     */
    String patchId = "";
    String addressShort = "";
    String addressMac = "";
    ArrayList<MySharedPreferences> list_preferences = new ArrayList<>();
    MySharedPreferences preferences = null;
    SWDeviceScanManager scanManager = null;
    /**
     * deviceIndex points at the matched entry in bleDevices; deviceFound tells scanTimeout whether
     * a match arrived.
     */
    int deviceIndex = 0;
    boolean deviceFound = false;

    private void onScanResult(final String result) {
        Log.i("tag", "扫描结果：" + result);
        // The text field shows every result, including ones ignored below.
        et_code.setText(result);
        if (scan_flag){return;}
        // Scans are checked only for length; the manual path in connect also requires a leading V.
        if (((result.length() != 9))){
            showCancelDialog(getText(R.string.scan_result_wrong).toString());
            return;
        }
        SelletixHttpProgram program = new SelletixHttpProgram();
        program.add("token",mySharedPreferences.getToken());
        program.add("patchId",result.toUpperCase());
        // Status 200 continues to the scan, 210 means already bound, 201 means the token was
        // rejected and leads to logout, any other code is a bind failure.
        new SelletixHttpClient(MyConfig.IP + "appmember/getBindNum").postAsync(program, new SelletixHttpCallBack() {
            @Override
            public void onResponse(String reString) {
                try {
                    JSONObject jsonObject = new JSONObject(reString);
                    int status = jsonObject.getInt("status");
                    if (status == 200){
                        // From here later results are ignored; characters 3 to 8 of the code
                        // become the pattern matched against scanned MACs, e.g. "V01A1B2C3" gives
                        // "A1:B2:C3".
                        scan_flag = true;
                        //扫描结果
                        addressShort = result.substring(3,5).toUpperCase()+":"+
                                result.substring(5,7).toUpperCase()+":"+
                                result.substring(7,9).toUpperCase();
                        patchId = result.toUpperCase();
                        // A known patch whose owner holds one of slots 0 to 2 is reported by name
                        // instead of scanned; an unknown patch, or one whose owner holds no slot,
                        // goes on to the scan. The loop needs at least three entries in
                        // swDevicesList.
                        Patchs patchs = dataBaseUtil.loadPatchsByPatchId(patchId);
                        if (patchs!=null){
                            boolean isFind = false;
                            for (int i = 0;i < 3;i ++){
                                if (patchs.getUserId() == application.swDevicesList.get(i).userId){
                                    isFind = true;
                                    Person person = dataBaseUtil.loadPersonByUserId(patchs.getUserId());
                                    if (person != null){
                                        String hint = String.format(getText(R.string.device_has_user_bind).toString(), person.getUserName());
                                        showCancelDialog(hint);
                                    }
                                    break;
                                }
                            }
                            if (!isFind){
                                scanDevice();
                            }
                        }else{
                            scanDevice();
                        }
                    }else if (status == 210 ){
                        if (!scan_flag_2){
                            scan_flag_2 = true;
                            showCancelDialog(getResources().getString(R.string.device_has_bind).toString());
                        }
                    }else if (status == 201 ){
                        if (!scan_flag_2){
                            scan_flag_2 = true;
                            showExitDialog(getText(R.string.user_token_fail).toString());
                        }
                    } else{
                        if (!scan_flag_2){
                            scan_flag_2 = true;
                            showCancelDialog(getResources().getString(R.string.bind_fail));
                        }
                    }
                }catch (JSONException e){
                    // A response without valid JSON or a status field is shown as a network error.
                    showCancelDialog(getResources().getString(R.string.no_network));
                }
            }

            @Override
            public void onFailure(String message, IOException e) {
                showCancelDialog(getResources().getString(R.string.bind_fail));
            }
        });
    }




    /**
     * Adds the preference sets for slots 0, 1 and 2 in that order, so
     * list_preferences.get(select_tag) matches the slot; the null check stops a second set being
     * added.
     */
    void addListMySharedPreferences(){
        if (preferences == null){
            preferences = MySharedPreferences.getInstance(this,0);
            list_preferences.add(preferences);
            preferences = MySharedPreferences.getInstance(this,1);
            list_preferences.add(preferences);
            preferences = MySharedPreferences.getInstance(this,2);
            list_preferences.add(preferences);
            mySharedPreferences = MySharedPreferences.getInstance(this);
        }
    }

    /**
     * bleDevices grows across scans and is not cleared here; deviceIndex is only meaningful for
     * this list.
     */
    List<BleDevice> bleDevices = new ArrayList<>();
    void scanDevice(){
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // Sets a 30-second limit. scanTimeout cancels the scan and reports no device
                // unless a match has set deviceFound.
                handler.postDelayed(scanTimeout,30000);
            }

            @Override
            public void onScanning(BleDevice result) {}

            // Results arrive together when the scan ends.
            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                for (BleDevice bleDevice : scanResultList){
                    // 加入列表前判断是否为新设备
                    boolean isNew = !bleDevices.contains(bleDevice);
                    bleDevices.add(bleDevice);
                    Log.i("tag","扫描结果："+bleDevice.getMac()+"编号"+addressShort);
                    if ( isNew && bleDevice.getMac().contains(addressShort)  ){
                        deviceIndex = bleDevices.size()-1;
                        addressMac = bleDevice.getMac();
                        deviceFound = true;
                        // Removing the timeout keeps it from cancelling and reporting no device
                        // after a match; the bind goes through the handler so onDestroy's
                        // removeCallbacksAndMessages can drop it.
                        handler.removeCallbacks(scanTimeout);
                        progressDialog.dismiss();
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        });
        // onScanFinished and scanTimeout dismiss the dialog created here, and deviceFound is
        // cleared for this scan.
        if (progressDialog != null){
            progressDialog.dismiss();
        }
        deviceFound = false;
        progressDialog = new MyProgressDialog(this);
        progressDialog.setContent(getResources().getString(R.string.connect_and_bind));
        progressDialog.show();
    }

    /**
     * Manual entry accepts only 9 characters starting with V in either case, e.g. "v01a1b2c3";
     * onScanResult uppercases it for the server and the stored id.
     */
    public void connect(View v){

        String code = et_code.getText().toString();

        if (TextUtils.isEmpty(et_code.getText())){
            Toast.makeText(this, "请输入贴片编码！", Toast.LENGTH_SHORT).show();
        }else {
            if ((code.substring(0,1).equals("V") || code.substring(0,1).equals("v")) && code.length() == 9){
                onScanResult(code);
            }else{
                Toast.makeText(this, "请输入正确的编码！", Toast.LENGTH_SHORT).show();
            }

        }

    }


    /**
     * Runs 30 seconds after the scan starts unless a match removed it; the no-device dialog
     * appears only while deviceFound is still false.
     */
    Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            BleManager.getInstance().cancelScan();
            progressDialog.dismiss();
            if (!deviceFound){
                showCancelDialog(getResources().getString(R.string.no_device_find));
            }
        }
    };

    /**
     * Created as a field on the activity's thread, so message 1 runs bindDevice there rather than
     * inside the scan callback.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1){
                bindDevice();
            }
        }
    };

    /**
     * Checks connectivity first, so an offline bind fails with the network dialog without a
     * request.
     */
    void bindDevice(){
        if (!Util.hasNetwork(this)){
            showCancelDialog(getResources().getString(R.string.no_network));
            return;
        }
        bindPid();
    }
    void bindPid(){
        progressDialog.setContent(getResources().getString(R.string.connect_and_bind));
        progressDialog.show();
        // The server takes the MAC without colons in upper case, e.g. "aa:bb:cc:a1:b2:c3" becomes
        // "AABBCCA1B2C3".
        String mac = addressMac.replaceAll(":","").toUpperCase();
        SelletixHttpProgram program = new SelletixHttpProgram();
        program.add("token",mySharedPreferences.getToken());
        program.add("userId",""+userId);
        program.add("patchMac",mac);
        program.add("patchId",patchId);
        new SelletixHttpClient(MyConfig.IP + "appmember/bindPatchID").postAsync(program, new SelletixHttpCallBack() {
            @Override
            public void onResponse(String reString) {
                progressDialog.dismiss();
                Log.i("二维码","select_tag:"+select_tag+" application.swDevicesList"+application.swDevicesList.size()+" reString"+reString);
                try {
                    JSONObject jsonObject = new JSONObject(reString);
                    int status = jsonObject.getInt("status");
                    // On success the slot is emptied and given the new user, and the user's
                    // earlier patch rows are deleted before the new one is saved, so they are
                    // replaced rather than kept beside it.
                    if (status == 200){


                        application.swDevicesList.get(select_tag).removeAll();
                        application.swDevicesList.get(select_tag).userId = userId;

                        dataBaseUtil.deletePatchsByUserId(userId);//删除本地该用户的贴片
                        Patchs patch = new Patchs();
                        patch.setFlag(1);
                        patch.setUserId(userId);
                        patch.setPatchMac(addressMac);
                        patch.setPatchId(patchId);
                        dataBaseUtil.savePaths(patch);//数据保存到数据库


                        list_preferences.get(select_tag).savePathsID(patchId);
                        list_preferences.get(select_tag).saveBluAdress(addressMac);
                        // The scanned device at deviceIndex is handed to the slot before
                        // connectGatt, which connects to it.
                        application.swDevicesList.get(select_tag).setBluetoothDevice(
                                bleDevices.get(deviceIndex).getDevice()
                        );
                        application.swDevicesList.get(select_tag).setBleDevice(
                                bleDevices.get(deviceIndex)
                        );
                        application.swDevicesList.get(select_tag).connectGatt();                //开始连接设备

                        Log.i("tag","mac:"+list_preferences.get(select_tag).getBluAdress());

                        // Tells MyService, with VALUE_TAG 1 and the slot index, that this slot has
                        // a new device.
                        Intent intent = new Intent(MyService.ACTION_MYSERVICE);
                        intent.putExtra(MyService.VALUE_TAG,1);
                        intent.putExtra(MyService.SELECT_TAG,select_tag);
                        sendBroadcast(intent);


                        Intent intent_ = new Intent(QRScanActivity.this,BindDeviceActivity.class);
                        startActivity(intent_);
                        QRScanActivity.this.finish();

                    }else if (status == 210 ){
                            showCancelDialog(getResources().getString(R.string.device_has_bind));
                        }else if (status == 101){
                                // A rejected token here is status 101, whereas getBindNum uses
                                // 201.
                                showExitDialog(getText(R.string.user_token_fail).toString());
                            }else {
                                showCancelDialog(getResources().getString(R.string.bind_fail));
                            }
                }catch (JSONException e){
                    showCancelDialog(getResources().getString(R.string.no_network));
                }
            }

            @Override
            public void onFailure(String message, IOException e) {
                // A failed request dismisses the progress dialog before showing the error.
                progressDialog.dismiss();
                showCancelDialog(getResources().getString(R.string.bind_fail));
            }
        });
    }
    /**
     * The only button closes the activity with a slide transition, so every error shown here ends
     * the bind attempt.
     */
    void showCancelDialog(String text){
        final MyDialog dialog = new MyDialog(this);
        dialog.setTitle(getText(R.string.content));
        dialog.setContent(text);
        dialog.getLeftButton().setText(getText(R.string.ok));
        dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                QRScanActivity.this.finish();
                overridePendingTransition(R.anim.enter_left,R.anim.exit_right);
            }
        });
        dialog.show();
    }
    /**
     * Used when the server rejects the token: clears the logged-in flag, opens LoginActivity and
     * broadcasts MainActivity.EXIT before closing.
     */
    void showExitDialog(String text){
        final MyDialog dialog = new MyDialog(this);
        dialog.setTitle(getText(R.string.content));
        dialog.setContent(text);
        dialog.getLeftButton().setText(getText(R.string.cancel));
        dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mySharedPreferences.saveIsLogined(false);
                Intent intent = new Intent(QRScanActivity.this,LoginActivity.class);
                startActivity(intent);
                sendBroadcast(new Intent(MainActivity.EXIT));
                QRScanActivity.this.finish();
            }
        });
        dialog.show();
    }
}
