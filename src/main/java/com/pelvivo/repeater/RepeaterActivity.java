/*
 * Sets up a Bluetooth LE box with the phone's Wi-Fi settings. It scans for the box whose address
 * ends in the same six hex digits as the stored MAC and connects over GATT. It then writes the
 * SSID, the password and a server-selection packet as a chain of 20-byte packets to one
 * characteristic, sending each packet after the first only when the box's notification returns the
 * previous step's two-byte code. On the success code it reports the time and MAC to the server,
 * then either binds the box over HTTP or opens BindRepeaterActivity, depending on the static
 * alreadyBound. The scan timer, the GATT callback thread and two main-thread handlers share
 * bluetoothGatt, wfcCharacteristic, ble, the package fields and the reconnect flag.
 */
package com.pelvivo.repeater;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.RequiresApi;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpProgram;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RepeaterActivity extends Activity {
    EditText et_ssid,et_pwd;

    MySharedPreferences mySharedPreferences;//个人主设置
    MyProgressDialog myProgressDialog;

    BluetoothAdapter bluetoothAdapter;
    BluetoothGatt bluetoothGatt;
    BluetoothDevice bluetoothDevice;
    /**
     * Set by onScanFinished and read by the 11-second timer in submit and by every reconnect; it
     * stays null when no scanned address matches.
     */
    BluetoothDevice ble;  //要连接的蓝牙设备

    /**
     * It is read only in the success branch of onCharacteristicChanged; any value other than 0 or
     * 1 leaves the progress dialog open after success, because neither branch runs.
     */
    public static int alreadyBound;   //等于0时先请求绑定接口，等于1时直接跳转到绑定界面

    //-----分包发送数据写Characteristic   下发值是这样的：61 是a  31是字符一  第三个是长度  最后一个值是校验和
    byte[] packageA;  //发送值的格式 61（a）31（1）0A（长度）校验和
    /**
     * packageB and packageD stay all zero after their two header bytes when the SSID or password
     * fits in 16 bytes. packageE carries the server selection and is built in sendValueToEbox.
     */
    byte[] packageB;   //发送值的格式 61（a）32（2）0A（长度）数据数据
    byte[] packageC;
    byte[] packageD;
    byte[] packageE;
    /**
     * Null until onServicesDiscovered finds KEY_CHAR_UUID on a background thread; after that every
     * packet write goes through it, and incoming notifications are matched against its UUID.
     */
    BluetoothGattCharacteristic wfcCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;

    //连接蓝牙的服务
    public static final String KEY_CHAR_UUID = "0000fff6-0000-1000-8000-00805f9b34fb";  //读写特征的uuid
    /**
     * Created during construction of the activity, so its runnables run on the main thread; it
     * holds the 11-second scan timer and the one-second delayed packet writes, and onDestroy
     * clears all of them.
     */
    private Handler hd=new Handler();
    /**
     * Stays true until the first notification arrives, the dialog is cancelled, the scan finds
     * nothing or the activity is destroyed; a disconnect or a failed sendKey reopens the link only
     * while it is true.
     */
    Boolean reconnect=true;

    /**
     * Copied from MyConfig.mac in onCreate; its characters from index 6 on are the address suffix
     * used for matching, and the full value is uploaded as macInfo and wifiCode.
     */
    String repeaterMac ="";

    int stop;
    double density;
    /**
     * Filled once by addListMySharedPreferences with the instances for indexes 0, 1 and 2.
     */
    ArrayList<MySharedPreferences> list_preferences = new ArrayList<>();
    MySharedPreferences preferences = null;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repeater);

        // Must be set before addListMySharedPreferences, which calls getInstance through this
        // reference.
        mySharedPreferences = MySharedPreferences.getInstance(RepeaterActivity.this);
        addListMySharedPreferences();

        et_ssid=(EditText)findViewById(R.id.et_phone);
        et_pwd=(EditText)findViewById(R.id.et_pwd);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        //获取WiFi账号
        boolean isWifiConnected = isWifiConnect();
        // The SSID is read whether or not Wi-Fi is connected, but it is shown only when
        // isWifiConnect returns true.
        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        String SSID = wifi.getConnectionInfo().getSSID();

        //如果当前手机连接的Wifi  那就把wifi的账号显示在界面
        if(isWifiConnected){
            // Drops the first and last characters, the double quotes WifiManager puts around a
            // UTF-8 SSID; for example, a quoted HomeNet becomes HomeNet.
            String substring = SSID.substring(1, SSID.length()-1);
            et_ssid.setText(substring);
        }

        myProgressDialog = new MyProgressDialog(this);
        myProgressDialog.setContent(getText(R.string.connect_and_bind).toString());
        myProgressDialog.setCancelable(true);
        // Cancelling the progress dialog abandons the whole attempt: the activity finishes,
        // reconnects are blocked before the link is closed, and any running scan is stopped.
        myProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
                if (bluetoothGatt != null) {
                    reconnect = false;
                    bluetoothGatt.close();
                }
                BleManager.getInstance().cancelScan();
                // stop is never assigned in this class, so this removes the messages on hd whose
                // what is 0.
                hd.removeMessages(stop);
            }
        });

        // Read once here, so a change to MyConfig.mac after the screen opens does not change which
        // box is matched.
        repeaterMac = MyConfig.mac;
    }

    public boolean isWifiConnect(){
        ConnectivityManager connectivityManager = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
        NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Reports only whether the Wi-Fi network itself is connected, not whether any other
        // network is active.
        return activeNetInfo.isConnected();
    }

    void addListMySharedPreferences() {
        // The null check makes later calls do nothing: after the first call preferences holds the
        // index-2 instance.
        if (preferences == null) {
            preferences = mySharedPreferences.getInstance(RepeaterActivity.this,0);
            list_preferences.add(preferences);
            preferences = mySharedPreferences.getInstance(RepeaterActivity.this,1);
            list_preferences.add(preferences);
            preferences = mySharedPreferences.getInstance(RepeaterActivity.this,2);
            list_preferences.add(preferences);

            // Points mySharedPreferences back at the default instance, which bindWifi later reads
            // the token from.
            mySharedPreferences = mySharedPreferences.getInstance(RepeaterActivity.this);
        }
    }


    //连接蓝牙
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void connect(View v){
        // The setup ends with HTTP calls to the server, so it is refused up front when there is no
        // network.
        if (!Util.hasNetwork(RepeaterActivity.this)) {


            showToast(getString(R.string.no_network).toString());
            return;
        }
        if (!bluetoothAdapter.isEnabled()){  //判断当前手机的蓝牙是否打开
            // enable() starts turning the radio on and returns at once; it does not wait for the
            // adapter to be ready.
            bluetoothAdapter.enable();
        }
        // Only the SSID must be non-empty; an empty password is sent as a zero length with no data
        // bytes.
        if (et_ssid.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.not_empty).toString(), Toast.LENGTH_SHORT).show();
        } else {
            // submit ignores its View argument, so null is passed.
            submit(null);
        }
    }

    /**
     * 退出
     * @param view
     */
    public void backAction(View view) {
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
    }

    /**
     * 扫描的
     */
    private BleScanCallback callback = new BleScanCallback() {

        @Override
        public void onScanStarted(boolean success) {
            Log.i("扫描到的","开始");
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            // Takes repeaterMac from index 6 on, so it needs at least six characters; for a
            // 12-character value such as ABCDEF123456 the suffix is 123456.
            String mac = repeaterMac.substring(6);
            for (BleDevice bleDevice : scanResultList) {
                System.out.println("mac地址："+bleDevice.getDevice());

                // An address AA:BB:CC:12:34:56 becomes AABBCC123456, and its last six characters,
                // 123456, match the example above. The comparison is case-sensitive.
                String address = bleDevice.getDevice().getAddress().toString().replace(":", "");
                String substring = address.substring(address.length() - 6, address.length());
                if (substring.equals(mac)) {
                    // The loop does not stop at a match, so if several devices share the suffix,
                    // the last one in the list is kept.
                    ble = bleDevice.getDevice();
                    System.out.println("这是保存连接的信息："+ble);
                }
            }
        }

        @Override
        public void onScanning(BleDevice result) {

        }
    };

    /**
     * 连接蓝牙
     * @param v
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void submit(View v) {
        myProgressDialog.show();
        // A scan already running (state code 1) is stopped first, so the new scan reports to this
        // callback.
        if (BleManager.getInstance().getScanSate().getCode() == 1) {
            BleManager.getInstance().cancelScan();
        }
        BleManager.getInstance().scan(callback);

        // After 11 seconds the result of the scan decides the next step: it connects to the
        // matched device, or it blocks reconnects and tells the user no box was found.
        hd.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.out.println("\u505c\u6b62\u626b\u63cf\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
                    if (ble!=null){
                        connectDevice(ble);
                    }else{
                        reconnect=false;
                        myProgressDialog.dismiss();
                        showCancelDialog(getString(R.string.open_box).toString());
                    }
            }
        }, 11*1000);


    }

    //执行你的连接
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void connectDevice(BluetoothDevice ble) {
        bluetoothDevice = ble;
        // autoConnect is false, so this is a direct connection attempt; the resulting events
        // arrive in gattCallback.
        bluetoothGatt = bluetoothDevice.connectGatt(RepeaterActivity.this, false, gattCallback);  //连接远端设备

    }

    /**
     * Drives the configuration after connection: connect leads to service discovery, discovery
     * leads to sendKey through mHandler, and each notification from the box picks the next packet
     * to write.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        /**
         * 设备通知返回的数据
         * @param gatt
         * @param characteristic
         */
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            //如果读取的uuid和自己想要的uuid那就是你需要的结果

            if (characteristic.getUuid().toString().equals(wfcCharacteristic.getUuid().toString())) {
                Log.e("", " 设备返回的信息：" + Bytes2HexString(characteristic.getValue()));
                // Once the box has answered, a later disconnect no longer triggers a reconnect.
                reconnect=false;
                String s = Bytes2HexString(characteristic.getValue()).substring(0, 4);
                Log.e("", "=============+++++++++++++++==============eqString:" + s);  //返回需要的状态码
                bluetoothGatt.setCharacteristicNotification(wfcCharacteristic, true);
                // Acknowledgement chain: 6131 sends packageB, 6132 sends packageC, 6231 sends
                // packageD and 6232 sends packageE. Each write is posted to hd with a one-second
                // delay, so it runs on the main thread.
                if ("6131".equals(s)) {
                    hd.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wfcCharacteristic.setValue(packageB);
                            bluetoothGatt.writeCharacteristic(wfcCharacteristic);
                        }
                    }, 1000);
                }
                if ("6132".equals(s)) {
                    hd.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wfcCharacteristic.setValue(packageC);
                            bluetoothGatt.writeCharacteristic(wfcCharacteristic);
                        }
                    }, 1000);
                }
                if ("6231".equals(s)) {
                    hd.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wfcCharacteristic.setValue(packageD);
                            bluetoothGatt.writeCharacteristic(wfcCharacteristic);
                        }
                    }, 1000);
                }
                if ("6232".equals(s)) {
                    hd.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wfcCharacteristic.setValue(packageE);
                            bluetoothGatt.writeCharacteristic(wfcCharacteristic);
                        }
                    }, 1000);
                }
                // On the failure code the link is closed and the activity hands over to
                // FailureActivity.
                if ("6432".equals(s)) {   //错误码
                    Log.e("", " \u5931\u8d25  \uff1acomeing ========================================");
                    gatt.close();
                    finish();
                    myProgressDialog.dismiss();
                    Intent intent = new Intent(RepeaterActivity.this, FailureActivity.class);
                    startActivity(intent);
                }
                if ("6431".equals(s)) {  //成功码
                    Log.e("", "  \u6210\u529f \uff1acomeing ========================================");
                    //执行绑定Wi-Fi
                    setTimeAndMac();
                    if(alreadyBound==0){
                        bindWifi();
                    }else if(alreadyBound==1) {
                        myProgressDialog.dismiss();
                        Intent intent = new Intent(RepeaterActivity.this, BindRepeaterActivity.class);
                        startActivityForResult(intent, 1);
                    }

                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {  //读取特征值,
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);   //写的状态
        }

        /**
         * 连接
         * @param gatt
         * @param status
         * @param newState
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // The state change is handled on the main thread, the same thread that runs the
            // delayed writes and sendKey.
            RepeaterActivity.this.runOnUiThread(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void run() {
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:    //连接
                            // Service discovery starts only after the connection is up; its result
                            // arrives in onServicesDiscovered.
                            bluetoothGatt.discoverServices();
                            System.out.println("已连接");
                            break;
                        case BluetoothProfile.STATE_CONNECTING:
                            System.out.println("正在连接");
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            // Each disconnect closes the old GATT object; while reconnect is true,
                            // connectDevice then opens a new one to the same device and stores it
                            // in bluetoothGatt.
                            bluetoothGatt.close();
                            System.out.println("已断开");
                            if(reconnect){
                                System.out.println("断开重新连接———");
                                connectDevice(ble);
                            }
                            break;
                        case BluetoothProfile.STATE_DISCONNECTING:
                            System.out.println("正在断开");
                            break;
                    }
                }
            });
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

            super.onReliableWriteCompleted(gatt, status);
        }

        /**
         * 扫描 服务UUID
         * @param gatt
         * @param status
         */
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // A failed discovery does nothing further, so no packet is sent on that connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {  //扫描服务
                final List<BluetoothGattService> services = bluetoothGatt.getServices();  //获取连接设备所有服务
                // The service list is walked on a new thread; only the found characteristic is
                // handed back to the main thread, as message 1 on mHandler.
                new Thread(new Runnable() {
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                    @Override
                    public void run() {
                        for (BluetoothGattService service : services) {
                            Log.e("", " \tService uuid: " + service.getUuid().toString());
                            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                            Log.e("", "   characteristics.size() " + characteristics.size());
                            for (BluetoothGattCharacteristic c : characteristics) {
                                Log.e("", "   characteristics " + c.getUuid().toString());
                                if (c.getUuid().toString().equals(KEY_CHAR_UUID)) {  //找到uuid是自己写的uuid
                                    wfcCharacteristic = c;
                                    // The message below is sent whether or not enabling the
                                    // notification succeeded.
                                    enableNotification(true, wfcCharacteristic);//订阅通知 设置启动通知
                                    Message message=new Message();
                                    message.what=1;
                                    mHandler.sendMessage(message);

                                }
                            }
                        }

                    }
                }).start();
            }
        }
    };

    //数据校验
    public static byte[] insert(byte[] header, byte[] sourch){
        //先写数据，再补零，最后写校验和
        byte[] ketData = header;
        // Copies up to 16 bytes of sourch into ketData[3..18] and stores the low 8 bits of their
        // sum in ketData[19]. The header bytes 0 to 2 are not summed. The array is changed in
        // place and the same array is returned. For sourch "ab" the sum is 97 + 98 = 195, so byte
        // 19 becomes 0xC3.
        int sun = 0;
        for (int i =0;i<(sourch.length<=16?sourch.length:16);i++){
            ketData[i+3] = sourch[i];
            BigDecimal b = new BigDecimal(sourch[i]);
            // Bytes are summed as signed values, for example 0xC3 counts as -61, but the low 8
            // bits of the sum are the same as for unsigned values.
            sun +=b.intValue();
        }
        // For the 20-byte headers used here this is 21, which is not below 19, so the padding
        // count becomes 0 and the loop below does not run.
        int ketLengthsun = ketData.length+1; //加上校验和
        if(ketLengthsun < 19){
            ketLengthsun = 19 - ketLengthsun;
        }else{
            ketLengthsun = 0;
        }
        for (int i =0;i< ketLengthsun;i++){
            ketData[ketData.length + i] =0;
            BigDecimal b = new BigDecimal(0);
            sun +=b.intValue();
        }
        BigDecimal b1 = new BigDecimal(sun);
        ketData[19] = (byte) ((byte)b1.intValue() & 0xFF) ;
        return ketData;
    }

    //转成16进制  字节转成字符  此处是将字节数据转换成16进制的字符串
    private static final byte[] hex = "0123456789ABCDEF".getBytes();
    /**
     * Each byte becomes two uppercase hex characters, high nibble first; the mask after the shift
     * keeps negative bytes correct, so 0xC3 gives "C3" and {0x61, 0x31} gives "6131".
     */
    public static String Bytes2HexString(byte[] b) {
        byte[] buff = new byte[2 * b.length];
        for (int i = 0; i < b.length; i++) {
            buff[2 * i] = hex[(b[i] >> 4) & 0x0f];
            buff[2 * i + 1] = hex[b[i] & 0x0f];
        }
        return new String(buff);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendValueToEbox(){   //组装并发送数据包
        //61 是a  31是步骤数  第三个是数据的长度
        String ssid =et_ssid.getText().toString();
        String pwd = et_pwd.getText().toString();
        System.out.println("wifi账号~~~~~~~~~:"+ssid);
        // getBytes uses the platform charset, UTF-8 on Android, so lengths count bytes, not
        // characters: "café" is 5 bytes.
        byte[] ssidBytes = ssid.getBytes();
        packageA = new byte[20];
        packageA[0] = 0x61;
        packageA[1] = 0x31;
        // The length is cast to one byte, so only its low 8 bits are sent.
        packageA[2] =(byte)ssidBytes.length;

        packageB = new byte[20];
        packageB[0] = 0x61;
        packageB[1] = 0x32;
        // For example, SSID HomeNet (7 bytes): packageA becomes 61 31 07, then the 7 bytes at
        // 3..9, zeros at 10..18 and checksum 688 & 0xFF = 0xB0 at 19. packageB is 61 32 followed
        // by zeros.
        if(ssidBytes.length<=16){
            packageA = insert(packageA,ssidBytes);   //账号名字

            for (int i = 0;i < 18; i++){
                packageB[i + 2] = 0x00;
            }
        }else{
            // A longer SSID puts bytes 0 to 15 into packageA; the rest goes into packageB, which
            // repeats the full length at index 2.
            packageA = insert(packageA,ssidBytes);   //账号名字
            packageB[2] = (byte) ssidBytes.length;
            int sun = 0;
            for (int i = 16;i < ssidBytes.length && i < 32; i++){  //两包最多32字节，更长的由设备判为失败
                // Source byte 16 goes to index 3 and byte 31 to index 18; a 20-byte SSID fills
                // packageB[3..6].
                packageB[i - 13] = ssidBytes[i];
                BigDecimal b = new BigDecimal(ssidBytes[i]);
                sun +=b.intValue();
            }
            // packageA is 20 bytes long, so ketLengthsun becomes 21 and then 0, and the loop below
            // does not run; sun holds only the bytes copied into packageB.
            int ketLengthsun = packageA.length+1; //加上校验和
            if(ketLengthsun < 19){
                ketLengthsun = 19 - ketLengthsun;
            }else{
                ketLengthsun = 0;
            }
            for (int i =0;i< ketLengthsun;i++){
                packageA[packageA.length + i] =0;
                BigDecimal b = new BigDecimal(0);
                sun +=b.intValue();
            }
            BigDecimal b1 = new BigDecimal(sun);
            // As in insert, packageB's checksum covers only its data bytes, not its header.
            packageB[19] = (byte) ((byte)b1.intValue() & 0xFF) ;
        }

        // The password is split the same way as the SSID, with header byte 0x62: packageC carries
        // the length and the first 16 bytes, and packageD carries bytes 16 to 31.
        byte[] pwdBytes = pwd.getBytes();   //密码
        packageC = new byte[20];
        packageC[0] = 0x62;
        packageC[1] = 0x31;
        packageC[2] =(byte)pwdBytes.length;

        packageD = new byte[20];
        packageD[0] = 0x62;
        packageD[1] = 0x32;
        if(pwdBytes.length <= 16){
            packageC = insert(packageC,pwdBytes);  //密码

            for (int i = 0;i < 18; i++){
                packageD[i + 2] = 0x00;
            }
        }else{
            // A longer password puts bytes 0 to 15 into packageC; the rest goes into packageD,
            // which repeats the full length at index 2.
            packageC = insert(packageC,pwdBytes);  //密码
            packageD[2] = (byte) pwdBytes.length;
            int sun = 0;
            for (int i = 16;i < pwdBytes.length && i < 32; i++){  //两包最多32字节，更长的由设备判为失败
                packageD[i - 13] = pwdBytes[i];
                BigDecimal b = new BigDecimal(pwdBytes[i]);
                sun +=b.intValue();
            }
            int ketLengthsun = packageC.length+1; //加上校验和
            if(ketLengthsun < 19){
                ketLengthsun = 19 - ketLengthsun;
            }else{
                ketLengthsun = 0;
            }
            for (int i =0;i< ketLengthsun;i++){
                packageC[packageC.length + i] =0;
                BigDecimal b = new BigDecimal(0);
                sun +=b.intValue();
            }
            BigDecimal b1 = new BigDecimal(sun);
            packageD[19] = (byte) ((byte)b1.intValue() & 0xFF) ;
        }

        // Three known server addresses each map to a fixed 20-byte packet; any other address sends
        // its host and port.
        packageE = null;
        if (MyConfig.IP.equals("http://test.device-cloud.example/")){
            packageE= new byte[]{0x63,0x31,0x00,0x00,
                    0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
                    0x00,0x00,0x00,0x00,0x00,0x31};
        }else if (MyConfig.IP.equals("http://api.repeater-service.example/")){
            packageE = new byte[]{0x63,0x31,0x01,0x00,
                    0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
                    0x00,0x00,0x00,0x00,0x00,0x32};
        }else if (MyConfig.IP.equals("http://api.device-cloud.example/")){
            packageE = new byte[]{0x63,0x31,0x02,0x00,
                    0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
                    0x00,0x00,0x00,0x00,0x00,0x33};
        }else{  //其他服务器：发送其主机名和端口
            // getAuthority gives host plus port, for example host:8080; insert copies at most 16
            // of those bytes and sets the checksum, while index 2 holds the full length.
            byte[] host = Uri.parse(MyConfig.IP).getAuthority().getBytes();
            packageE = insert(new byte[]{0x63,0x31,(byte)host.length,0x00,
                    0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
                    0x00,0x00,0x00,0x00,0x00,0x00}, host);
        }
        //订阅通知
        if(wfcCharacteristic!=null&&bluetoothGatt!=null){
            bluetoothGatt.setCharacteristicNotification(wfcCharacteristic, true);
            hd.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wfcCharacteristic.setValue(packageA);
                    bluetoothGatt.writeCharacteristic(wfcCharacteristic);
                }
            }, 1000);
        }else{
            reconnect=false;
            myProgressDialog.dismiss();
            bluetoothGatt.close();
            showCancelDialog(getString(R.string.bind_fail).toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one both paths to BindRepeaterActivity use; a successful result is
        // passed up and this screen closes.
        if(requestCode == 1  && resultCode == Activity.RESULT_OK){
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    //离开界面：停止扫描、等待中的步骤和重连，关闭连接
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reconnects are blocked and both handlers are cleared before the link is closed, so no
        // pending scan timer, packet write or sendKey runs after the activity is gone.
        reconnect = false;
        BleManager.getInstance().cancelScan();
        hd.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
    }

    /**
     * Created on the main thread, so sendKey runs there even though the characteristic is found on
     * a background thread.
     */
    private Handler mHandler=new Handler(){

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what==1){
                sendKey();
            }
        }
    };

    //发送写数据的KEY
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendKey(){
        // The UUID and the GATT object are checked again here on the main thread before any packet
        // is built.
        if(wfcCharacteristic.getUuid().toString().equals(KEY_CHAR_UUID) && bluetoothGatt!=null){  //找到uuid是自己写的uuid
            myProgressDialog.setContent(getString(R.string.configuration_in).toString());
            sendValueToEbox();  //写数据
        }else{
            myProgressDialog.dismiss();
            System.out.println("+++++++++++++++++++没有找到服务没有找到服务");
            // The link is closed and, while reconnect is true, reopened to the same device, which
            // repeats service discovery.
            bluetoothGatt.close();
            if(reconnect){
                System.out.println("\u6ca1\u6709\u627e\u5230\u670d\u52a1\u91cd\u65b0\u8fde\u63a5\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
                connectDevice(ble);
            }
        }
    }

    /**
     * 设置写数据的订阅
     * @param enable
     * @param characteristic
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean enableNotification(boolean enable, BluetoothGattCharacteristic characteristic) {
        // Returns false at the first failing step. Otherwise it sets local delivery and writes the
        // standard client configuration descriptor 0x2902, returning whether that write was
        // started.
        if (bluetoothGatt == null) return false;
        if (characteristic == null) return false;
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, enable)) return false;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor == null) return false;

        if (enable) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return bluetoothGatt.writeDescriptor(descriptor);
    }
    /**
     * A single OK button dismisses the dialog and leaves the screen with the same animation as
     * backAction.
     */
    void showCancelDialog(String message) {
        final MyDialog dialog = new MyDialog(this);
        dialog.setTitle(getText(R.string.content));
        dialog.setContent(message);
        dialog.getLeftButton().setText(getText(R.string.ok));
        dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                    overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
            }
        });
        dialog.show();
    }

    Toast toast = null;  //保存当前的Toast，再次显示前取消上一个
    @SuppressLint("WrongConstant")
    void showToast(String text) {
        // Cancelling the previous toast keeps quick repeated messages from queueing behind each
        // other.
        if (toast != null) {
            toast.cancel();
        }
        View toastView = getLayoutInflater().inflate(R.layout.toastshow,null);
        TextView txt_toast = (TextView) toastView.findViewById(R.id.toastshow);
        txt_toast.setText(text);
        toast = new Toast(this);     //这一的this是上下文，是变量，在不同的Activity中要改成相应构造方法的上下文参数
        density = this.getResources().getDisplayMetrics().density;
        // The custom view is centred vertically and stretched to the full width.
        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0,0);
        toast.setDuration(1500);
        toast.setView(toastView);
        toast.show();

    }
    //首先如果是没有绑定Wi-Fi，就执行绑定Wi-Fi
    void bindWifi(){
        // The request is built on the main thread and sends the stored token with repeaterMac as
        // wifiCode.
        RepeaterActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("","\u5f00\u59cb\u6267\u884c\u7ed1\u5b9a\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01:");
                SelletixHttpProgram selletixHttpProgram = new SelletixHttpProgram();
                selletixHttpProgram.add("token", mySharedPreferences.getToken());
                selletixHttpProgram.add("wifiCode", repeaterMac);

                SelletixHttpClient selletixHttpClient = new SelletixHttpClient(MyConfig.IP+"apptem/bindAccountWifi");
                selletixHttpClient.postAsync(selletixHttpProgram, new SelletixHttpCallBack() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int erru = jsonObject.getInt("status");
                            // Only status 200 goes on to BindRepeaterActivity. Every other status,
                            // a response that is not JSON and a network failure all finish this
                            // screen and open FailureActivity.
                            if (erru == 200) {
                                myProgressDialog.dismiss();
                                Intent intent = new Intent(RepeaterActivity.this, BindRepeaterActivity.class);
                                startActivityForResult(intent, 1);
                            }else if(erru == 305){
                                myProgressDialog.dismiss();
                                finish();
                                Intent intent = new Intent(RepeaterActivity.this, FailureActivity.class);
                                startActivity(intent);
                            }else{
                                myProgressDialog.dismiss();
                                finish();
                                Intent intent = new Intent(RepeaterActivity.this, FailureActivity.class);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            myProgressDialog.dismiss();
                            finish();
                            Intent intent = new Intent(RepeaterActivity.this, FailureActivity.class);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onFailure(String message, IOException e) {
                        myProgressDialog.dismiss();
                        finish();
                        Intent intent = new Intent(RepeaterActivity.this, FailureActivity.class);
                        startActivity(intent);
                    }
                });
            }
        });

    }

    //上传时间和扫码Mac地址
    void setTimeAndMac() {
        // The current time is formatted by Util and posted with repeaterMac; the outcome is only
        // logged and does not change the flow.
        RepeaterActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("","lllllllllllllllllll\u5f00\u59cb\u8bbe\u7f6e\u65f6\u95f4\u548cmac\u5730\u5740\uff01\uff01\uff01\uff01");
                String nowTime = Util.formatTimeLongToString(System.currentTimeMillis());   //日期格式转换
                SelletixHttpProgram selletixHttpProgram = new SelletixHttpProgram();
                selletixHttpProgram.add("macInfo", repeaterMac);
                selletixHttpProgram.add("nowTime", nowTime);

                SelletixHttpClient selletixHttpClient = new SelletixHttpClient(MyConfig.IP + "apptem/setReLay");
                selletixHttpClient.postAsync(selletixHttpProgram, new SelletixHttpCallBack() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject  = new JSONObject(response);
                            int erru = jsonObject.getInt("status");
                            if (erru == 200) {
                                Log.e("", "llllllllllllllllll\u8bbe\u7f6e\u65f6\u95f4\u548cmac\u5730\u5740\u6210\u529f\uff01\uff01\uff01");
                            }else{
                                Log.e("", "llllllllllllllllll\u8bbe\u7f6e\u65f6\u95f4\u548cmac\u5730\u5740\u5931\u8d252222\uff01\uff01\uff01");
                            }
                        } catch (JSONException e) {
                            Log.e("", "llllllllllllllllll\u8bbe\u7f6e\u65f6\u95f4\u548cmac\u5730\u5740\u5931\u8d25eeee\uff01\uff01\uff01");
                        }
                    }
                    @Override
                    public void onFailure(String message, IOException e) {
                        Log.e("", "llllllllllllllllll\u8bbe\u7f6e\u65f6\u95f4\u548cmac\u5730\u5740\u5931\u8d253333\uff01\uff01\uff01\uff01");
                    }
                });
            }
        });
    }
}
