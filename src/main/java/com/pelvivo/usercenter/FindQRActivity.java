/*
 * Shows the identifier and QR image of the nearby device with the strongest signal. onCreate loads
 * three preference stores, shows a progress dialog, binds views, registers the service receiver,
 * then checks coarse-location permission before starting a BLE scan. When the scan finishes, the
 * strongest device whose scan record contains the marker is turned into a "V01" code, drawn as a
 * QR bitmap and checked against the database for an existing binding. A broadcast from MyService
 * can feed the same display through updateUI. isUnregisterReceiver is shared between the receiver
 * and onDestroy so the receiver is unregistered at most once, and the static MyService.isQR flag
 * is raised for as long as this screen lives.
 */
package com.pelvivo.usercenter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.pelvivo.databasemode.Patchs;
import com.pelvivo.databasemode.Person;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.service.MyService;
import com.pelvivo.smartech.HBApplication;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.view.ActionSheet;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("LongLogTag")
public class FindQRActivity extends Activity {

    TextView tv_qr, tv_tip;//二维码
    Handler hd = new Handler();
    ImageView ivTwoCode, ivBg;
    String qrCode = "";
    /**
     * True while the receiver is still registered; onDestroy only unregisters when it is true,
     * because unregistering twice throws.
     */
    boolean isUnregisterReceiver = true;                        //是否释放过广播注册，默认true
    String action = "";
    /**
     * Both handled actions dismiss the progress dialog first. ACTION_CONNECTED leaves the receiver
     * registered and shows the MAC stored for the given tag. QR_CODE unregisters at once and shows
     * the code derived from the received MAC.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();                                    //接收传来的数据
            int tag = intent.getIntExtra(MyService.SELECT_TAG, -1);         //获取当前tag值
            progressDialog.dismiss();
            if (action.equals(MyService.ACTION_CONNECTED)) {                //连接成功
                isUnregisterReceiver = true;                                //设置为需要释放
                // The tag is used as an index into list_preferences, which holds exactly three
                // stores (0 to 2).
                String MAC = list_preferences.get(tag).getPathsID();    //取出当前历史存储的mac
                updateUI(MAC, 0);                                          //显示
            } else if (action.equals(MyService.QR_CODE)) {                  //获取到二维码
                unregisterReceiver(receiver);                               //解除广播
                isUnregisterReceiver = false;                               //防止解除两次
                String mac = intent.getStringExtra(MyService.QR_INFO);      //获取当前mac
                updateUI(mac, 1);
            }
        }
    };

    /**
     * Lookup table for encode: a nibble value 0 to 15 indexes the matching uppercase hex digit.
     */
    private static String hexString = "0123456789ABCDEF";                            //16进制，用于将搜索到的广播数据中含有指定设备信息的数据进行判断
    BluetoothAdapter bluetoothAdapter;

    BluetoothManager bluetoothManager;
    /**
     * Strongest matching device found by the scan; it is read in onScanFinished.
     */
    BleDevice ble;
    /**
     * Best RSSI seen in the current scan; find resets it to -100, so a device must report more
     * than -100 to be chosen.
     */
    int maxRssi;
    DataBaseUtil dataBaseUtil;
    HBApplication application;
    /**
     * Filled by addListMySharedPreferences with the stores for indexes 0, 1 and 2, in that order.
     */
    ArrayList<MySharedPreferences> list_preferences = new ArrayList<>();
    MySharedPreferences preferences = null;
    MySharedPreferences mySharedPreferences = null;
    ActionSheet actionSheet;
    MyProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_qr);
        MyService.isQR = true;
        application = (HBApplication) getApplication();                 //获得当前应用
        addListMySharedPreferences();                                   //获取存储管理类文件
        dataBaseUtil = DataBaseUtil.getInstance(this);
        progressDialog = new MyProgressDialog(this);                    //提示该界面正在获取
        progressDialog.setContent(getText(R.string.getting).toString());
        progressDialog.show();
        init();                                                         //几个TV
        regist();                                                       //接收MyService的二维码
        // Runs last, so views, receiver and progress dialog exist before any scan callback or
        // broadcast can touch them.
        checkPermissionAndFind();                                        //检查定位权限后扫描获取二维码
    }

    void regist() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(MyService.QR_CODE);                            //注册Action
        filter.addAction(MyService.ACTION_CONNECTED);
        registerReceiver(receiver, filter);
    }

    void checkPermissionAndFind() {
        openBlueTooth();                                                 //获取蓝牙适配器，扫描需要定位权限，所以进行判断
        //判断，若是无权限，则申请，有权限就进行寻找
        if (ContextCompat.checkSelfPermission(FindQRActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 3 marks the first request; onRequestPermissionsResult starts the scan
            // on grant, or asks once more with code 4 on denial.
            ActivityCompat.requestPermissions(FindQRActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 3);
        } else {
            find();                                                         //获取到二维码
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //获取当前跟随手机的二维码
            find();
        } else if (requestCode == 3 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

            // A second denial (code 4) starts no scan, so the progress dialog stays up until a
            // broadcast or the user closes the screen.
            if (ContextCompat.checkSelfPermission(FindQRActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(FindQRActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 4);
            }
        } else if (requestCode == 4 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            find();
        }


    }

    /**
     * flag 1 means MAC is a raw device address to convert, for example "AA:BB:CC:DD:EE:FF" becomes
     * "AABBCCDDEEFF", keeps the last six characters "DDEEFF" and becomes "V01DDEEFF". flag 0 shows
     * the stored value as it is and does not change qrCode, so copy and save keep using the
     * previous code.
     */
    void updateUI(String MAC, int flag) {

        ivBg.setVisibility(View.INVISIBLE);
        tv_tip.setVisibility(View.INVISIBLE);
        tv_copy.setVisibility(View.VISIBLE);
        if (flag == 1) {                                                                                      //在Service里面拿到的MAC是qr 但是还要进行处理
            String qr = MAC.replace(":", "");
            qr = qr.substring(qr.length() - 6, qr.length());
            MAC = "V01" + qr;
            qrCode = MAC;
            tv_qr.setText(MAC);
        }
        tv_qr.setText(MAC);
        // Uses the image view's current size, so it must run after layout; before that, width and
        // height are zero.
        Bitmap bitmap = QrInfo.createQRImage(MAC, ivTwoCode.getWidth(), ivTwoCode.getHeight());
        ivTwoCode.setImageBitmap(bitmap);
        isBind(MAC);
    }

    /**
     * 把三个手环的SharedPrefence放入list中待用
     */
    void addListMySharedPreferences() {
        // The null check makes the method fill the list only once, even if it is called again.
        if (preferences == null) {                          //如果preferences为null
            preferences = MySharedPreferences.getInstance(this, 0);     //初始化preferences
            list_preferences.add(preferences);                  //再将preferences增加进list_preferences中，其他两个同理
            preferences = MySharedPreferences.getInstance(this, 1);
            list_preferences.add(preferences);
            preferences = MySharedPreferences.getInstance(this, 2);
            list_preferences.add(preferences);
            mySharedPreferences = MySharedPreferences.getInstance(this); //拿到类
        }
    }

    void init() {
        tv_qr = (TextView) findViewById(R.id.tv_qr);
        tv_copy = (TextView) findViewById(R.id.copy_text);
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        ivTwoCode = (ImageView) findViewById(R.id.ivTwoCode);
        ivBg = (ImageView) findViewById(R.id.Bgroud);
        // The copy label stays hidden until a code is shown.
        tv_copy.setVisibility(View.INVISIBLE);
    }

    /**
     * 获取蓝牙适配器
     */
    public void openBlueTooth() {
        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);                        //获取蓝牙管理类
        // Keeps an existing adapter; only the first call fetches it from the manager.
        if (bluetoothAdapter == null) {                                                                     //如果本地蓝牙配置器为空
            bluetoothAdapter = bluetoothManager.getAdapter();                                               //获取蓝牙配置器
        }
    }

    public void backAction(View v) {
        this.finish();
        this.overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first: 0x6B gives "6B" and -1 (0xFF)
     * gives "FF". The masks work on the sign-extended int, so negative bytes still give values 0
     * to 15.
     */
    public String encode(byte[] raw) {                                    //将ScanResult的广播字节转化为16进制
        StringBuilder hex = new StringBuilder(2 * raw.length);
        for (int i = 0; i < raw.length; i++) {
            hex.append(hexString.charAt((raw[i] & 0xF0) >> 4)).append(hexString.charAt((raw[i] & 0x0F) >> 0));
        }
        return hex.toString();
    }

    /**
     * 扫描获取，寻找信号最强烈的，那个二维码就是自身二维码了
     */
    public void find() {
        // 扫描
        maxRssi = -100;
        // A state code of 1 is treated as a scan in progress; it is cancelled so the new scan can
        // start.
        if (BleManager.getInstance().getScanSate().getCode() == 1) {      //正在扫描则先取消
            BleManager.getInstance().cancelScan();
        }
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {

            }

            @Override
            public void onScanning(BleDevice ble) {
                Log.e("寻找二维码", "[ Find QR onLeScan ]" + ble.getMac() + " " + ble.getRssi());
                // A device is recorded only if it is strictly stronger than the best so far and
                // its hex scan record contains "060106B", so on equal RSSI the first device seen
                // is kept.
                if (ble.getRssi() > maxRssi) {                                      //记录下最大的rssi
                    String record = encode(ble.getScanRecord());
                    if (record.contains("060106B")) {
                        maxRssi = ble.getRssi();
                        FindQRActivity.this.ble = ble;                                          //记录信号最强的设备
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.e("寻找二维码", "扫描结果");
                progressDialog.dismiss();
                // onDestroy cancels the scan, which can still deliver this callback; returning
                // here stops view updates on a closed screen.
                if (isFinishing() || isDestroyed()) {                                  //界面已关闭（onDestroy取消扫描），不再更新
                    return;
                }
                if (ble != null) {
                    ivBg.setVisibility(View.INVISIBLE);
                    tv_tip.setVisibility(View.INVISIBLE);
                    tv_copy.setVisibility(View.VISIBLE);
                    // Same conversion as updateUI flag 1: colons are removed, the last six hex
                    // digits are kept and "V01" is put in front.
                    qrCode = ble.getMac();                                              //获取MAC的后六位，然后再添加V01前缀
                    qrCode = qrCode.replace(":", "");
                    qrCode = qrCode.substring(qrCode.length() - 6, qrCode.length());
                    qrCode = "V01" + qrCode;
                    tv_qr.setText(qrCode);

                    //生成二维码图片
                    Bitmap bitmap = QrInfo.createQRImage(qrCode, ivTwoCode.getWidth(), ivTwoCode.getHeight());
                    ivTwoCode.setImageBitmap(bitmap);
                    isBind(qrCode);
                    // Save and rescan through the action sheet are only reachable after a
                    // successful scan, because the long-click listener is attached here.
                    ivTwoCode.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            showActionSheet();
                            // Returning false leaves the long click unconsumed.
                            return false;
                        }
                    });
                } else {
                    tv_qr.setText(getString(R.string.no_device_find));
                    tv_tip.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    TextView tv_copy;

    //复制
    public void copyText(View view) {
        // Does nothing until a code has been shown, since qrCode starts empty.
        if (!TextUtils.isEmpty(qrCode)) {
            //得到剪贴板管理器
            android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) FindQRActivity.this
                    .getSystemService(FindQRActivity.this.CLIPBOARD_SERVICE);
            clipboardManager.setText(qrCode);
            Toast.makeText(this, getString(R.string.copy_success), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * 判断这个手环是否已经被绑定
     */
    public void isBind(String qrCode) {
        // The code is uppercased so the database lookup by patch id does not depend on case.
        String macCode = qrCode.toUpperCase();
        Patchs patchs = dataBaseUtil.loadPatchsByPatchId(macCode);
        if (patchs != null) {                                                        //该手环硬件ID是否在数据库中存在
            // Compares the patch's user id with the first three entries of
            // application.swDevicesList; each match whose Person exists opens its own dialog, so
            // several matches give several dialogs.
            for (int x = 0; x < 3; x++) {
                if (patchs.getUserId() == application.swDevicesList.get(x).userId) {//判断绑定的UserId是否与列表中的UserId相同
                    Person person = dataBaseUtil.loadPersonByUserId(patchs.getUserId());
                    if (person != null) {
                        showCancelDialog(String.format(getText(R.string.device_has_user_bind).toString(), person.getUserName()));
                    }
                }
            }
        }
    }

    //已绑定提示框
    void showCancelDialog(String content) {
        final MyDialog dialog = new MyDialog(this);
        dialog.setTitle(getText(R.string.content));
        dialog.setContent(content);
        dialog.getLeftButton().setText(getText(R.string.ok));
        dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Only the dialog is closed; the activity stays open, and the transition is
                // applied without finishing.
                FindQRActivity.this.overridePendingTransition(
                        R.anim.enter_left, R.anim.exit_right);
            }
        });
        dialog.show();
    }

    public void save() {
        // The view's drawing cache is rendered into a bitmap, written to storage, then switched
        // off so it is rebuilt on the next save.
        ivTwoCode.buildDrawingCache(true);                                          //开启缓存，并保存
        ivTwoCode.buildDrawingCache();
        saveBitmapFile(ivTwoCode.getDrawingCache());
        ivTwoCode.setDrawingCacheEnabled(false);                                    //注销此缓存
        Toast.makeText(this, getString(R.string.image_saved).toString(),
                Toast.LENGTH_SHORT).show();
    }

    public void saveBitmapFile(Bitmap bitmap) {
        // Saves into an "echQR" folder at the external storage root; mkdir creates only that last
        // folder.
        File file = new File(Environment.getExternalStorageDirectory() + "/echQR/");
        if (!file.exists()) {
            file.mkdir();
        }
        // The file is named after the current code, so saving the same code again overwrites the
        // earlier image.
        File imageFile = new File(file, qrCode + ".jpg");              //创建图片文件
        try {
            BufferedOutputStream bos = new BufferedOutputStream(                     //利用输出流，向其中写入，再关闭流完成保存
                    new FileOutputStream(imageFile));
            // JPEG at quality 100. An IOException is only printed and the caller still shows its
            // toast.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void showActionSheet() {                                                        //弹出提示框
        actionSheet = new ActionSheet(FindQRActivity.this, itemsOnClick, getString(R.string.scan_again).toString(),
                getString(R.string.save_picture).toString(), getString(R.string.cancel).toString());
        actionSheet.showAtLocation((View) FindQRActivity.this.findViewById(R.id.layout_findqr),
                Gravity.BOTTOM, 0, 0);
    }

    View.OnClickListener itemsOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The top (rescan) button only closes the sheet; it starts no new scan.
                case R.id.btn_top://重新扫描
                    actionSheet.dismiss();
                    break;
                case R.id.btn_center://保存图片
                    save();
                    actionSheet.dismiss();
                    break;

                case R.id.btn_down://取消
                    actionSheet.dismiss();
                    break;

            }
        }
    };

    @Override
    protected void onDestroy() {
        MyService.isQR = false;
        // Resets both static service flags so MyService no longer treats a QR lookup as active
        // once this screen is gone.
        MyService.qrflag = 0;
        if (isUnregisterReceiver) {
            unregisterReceiver(receiver);
        }
        BleManager.getInstance().cancelScan();                                      //还在扫描则取消
        super.onDestroy();
    }
}
