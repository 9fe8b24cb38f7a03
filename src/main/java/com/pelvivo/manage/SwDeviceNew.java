/*
 * Extends SWDevice so that connecting and key-value sends happen only while
 * MyConfig.bluetoothEnabled is set, adds one-byte commands sent through sendToDevice, and reports
 * to the server's saveAppLog endpoint. A Handler ticks once a second, and when idleSeconds, which
 * callers reset through setIdleSeconds, reaches 30 it uploads a type-4 log for the device and
 * starts counting again.
 */
package com.pelvivo.manage;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelvivo.ble.SWDevice;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.Util;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpProgram;

import java.io.IOException;
import java.util.ArrayList;

public class SwDeviceNew extends SWDevice {



    private String deviceName;

    public int totalNum=0;

    public ArrayList<Integer> tempList=new ArrayList<>();
    public double  maxTemp=0.0d;
    public boolean b_ech_one=false,b_ech_five=false,b_ech_six=false;
    private String evMun;
    int idleSeconds;

    public SwDeviceNew(Context context, int select_tag) {
        super(context, select_tag);
    }

    @Override
    public void connectGatt() {
        if (MyConfig.bluetoothEnabled){
            super.connectGatt();
        }
    }

    @Override
    public boolean justConnect() {
        // With Bluetooth disabled in the config no connection is attempted and callers get false.
        if (MyConfig.bluetoothEnabled){
            return super.justConnect();
        }else{
            return false;
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
    }

    @Override
    public void remove() {
        super.remove();
    }

    @Override
    public void sendKeyValue(byte[] keyValueBytes) {
        if (MyConfig.bluetoothEnabled){
            super.sendKeyValue(keyValueBytes);
        }
    }
    /**
     * Each command is a single byte written through sendToDevice, which these methods call without
     * checking bluetoothEnabled.
     */
    public void sendCheckLostMSG(){
        byte[] buffer = {0x05};
        sendToDevice(buffer);
    }
    public void sendClose(){
        byte[] buffer = {0x09};
        sendToDevice(buffer);
    }

    public void sendCheckOkLostMsg(){
        byte[] buffer = {0x06};
        sendToDevice(buffer);
    }
    public void sendHeartbeatPackage(){
        byte[] buffer = {0x54};
        sendToDevice(buffer);
    }
    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * The OS information string is appended to all three fields before the asynchronous post;
     * success and failure are only logged, so a lost upload is not retried.
     */
    public void upLog(String logType,String patchId,String logInfo){
        SelletixHttpProgram program = new SelletixHttpProgram();
        program.add("patchId",(patchId+Util.getOSInfo(context.getApplicationContext())));
        program.add("logInfo", (logInfo+Util.getOSInfo(context.getApplicationContext())));
        program.add("logType",(logType+Util.getOSInfo(context.getApplicationContext())));
          Log.i("saveAppLog","upLog"+(logInfo));
        new SelletixHttpClient(MyConfig.IP+"apptem/saveAppLog").postAsync(program, new SelletixHttpCallBack() {
            @Override
            public void onFailure(String url, IOException e) {

                Log.i("saveAppLog","onFailure");

            }

            @Override
            public void onResponse(String reString) {
                Log.i("saveAppLog","onResponse");
            }
        });
    }
    public void setIdleSeconds(int idleSeconds) {
        this.idleSeconds = idleSeconds;
    }

    /**
     * The first tick runs at once; call stopHandler before starting again, since a second chain of
     * what-0 messages would count twice per second.
     */
    public void startHandler() {
        handler.sendEmptyMessageDelayed(0,0);
    }

    public void stopHandler() {
        handler.removeMessages(0);
    }

    /**
     * Each tick reschedules itself one second later, so the chain lasts until stopHandler removes
     * the pending message.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0){
                idleSeconds ++;
                // Example: with no reset, the 30th tick uploads the log and sets idleSeconds to 0,
                // so a silent device is reported every 30 seconds.
                if (idleSeconds >= 30){
                    upLog("4",deviceName,"30秒未上传数据");
                    idleSeconds = 0;
                }
                handler.sendEmptyMessageDelayed(0,1000);
            }
        }
    };
}
