/*
 * Shows the repeater (e-box) bound to the logged-in account and leads to the QR scanner or the
 * repeater configuration screen. onCreate loads the preference stores, binds the views, then asks
 * the server for the account's repeater MAC. onRestart asks again, so the label refreshes after
 * returning from another screen. The fetched MAC is kept in the mac field and handed on by bound
 * and repeater. The request callback writes to tv_repeater, so init must run before
 * loadRepeaterMac.
 */
package com.pelvivo.repeater;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvivo.smartech.R;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.MyDialog;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpProgram;
import com.zbar.RCaptureActivity;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 中继版本呈现界面
 */
public class RPTInterfaceActivity extends Activity {
    Button bt_content;//查看内容
    TextView tv_repeater;//中继器信息
    Button bt_repeater;//查看配置
    MySharedPreferences mySharedPreferences;
    /**
     * Filled once by addListMySharedPreferences with the stores for indices 0, 1 and 2, in that
     * order.
     */
    ArrayList<MySharedPreferences> list_preferences = new ArrayList<>();
    MySharedPreferences preferences = null;
    String mac = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rptinterface);
        mySharedPreferences = MySharedPreferences.getInstance(this);
        addListMySharedPreferences();
        init();
        loadRepeaterMac();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        loadRepeaterMac();
    }

    void init() {
        bt_content = (Button) findViewById(R.id.bt_content);
        tv_repeater = (TextView) findViewById(R.id.zjq);
        bt_repeater = (Button) findViewById(R.id.bt_peizhi);
        bt_content.setEnabled(false);
    }

    void addListMySharedPreferences() {
        // The null check makes the method fill the list only once; afterwards preferences holds
        // the index-2 store.
        if (preferences == null) {
            preferences = MySharedPreferences.getInstance(this, 0);
            list_preferences.add(preferences);//第一个
            preferences = MySharedPreferences.getInstance(this, 1);
            list_preferences.add(preferences);//第二个
            preferences = MySharedPreferences.getInstance(this, 2);
            list_preferences.add(preferences);//第三个
            mySharedPreferences = MySharedPreferences.getInstance(this);
        }
    }

    public void backAction(View view) {
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);// 动画执行效果
    }

    /**
     * Posts the stored token. Status "200" reads data.mac, shows it after the e-box label and
     * enables the config button. "207", malformed JSON or a network failure show the no-e-box
     * text. Any other status leaves the label unchanged. Only the 200 branch writes mac, so a MAC
     * from an earlier load survives a later 207.
     */
    void loadRepeaterMac() {
        SelletixHttpProgram program = new SelletixHttpProgram();
        //获取token值
        program.add("token", mySharedPreferences.getToken());
        new SelletixHttpClient(MyConfig.IP + "apptem/getUserMacInfo")
                .postAsync(program, new SelletixHttpCallBack() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            JSONObject jo = new JSONObject(result);
                            String status = jo.getString("status");
                            // trim lets a status padded with whitespace still match.
                            if ("200".equals(status.trim())) {
                                // data is read as a string and parsed a second time to reach the
                                // mac field.
                                String data = jo.getString("data");
                                JSONObject jo1 = new JSONObject(data);
                                mac = jo1.getString("mac");
                                tv_repeater.setText(getString(R.string.e_box) + mac);
                                bt_repeater.setEnabled(true);
                            } else if ("207".equals(status.trim())) {
                                tv_repeater.setText(getString(R.string.No_e_box));
                            }
                        } catch (JSONException e) {
                            tv_repeater.setText(getString(R.string.No_e_box));
                        }
                    }

                    @Override
                    public void onFailure(String content, IOException e) {
                        tv_repeater.setText(getString(R.string.No_e_box));
                    }
                });
    }

    // 进入二维码界面
    public void bound(View view) {
        // Without a network the scanner is not opened, and a dialog says why.
        if (!Util.hasNetwork(this)) {
            showCancelDialog(getResources().getString(R.string.no_network));
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, RCaptureActivity.class);
        if (mac.equals("")) {
            mac = "";
        }
        // mac is empty when no repeater was loaded, for example after a 207 on the first load.
        intent.putExtra("mac", mac);
        startActivity(intent);
    }

    // 进入中继器
    public void repeater(View view) {
        if (!Util.hasNetwork(this)) {
            showCancelDialog(getResources().getString(R.string.no_network));
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, RepeaterActivity.class);
        // The MAC and the bound flag travel through static fields rather than intent extras, so
        // both must be set before startActivity.
        MyConfig.mac = mac;
        RepeaterActivity.alreadyBound = 1;
        startActivity(intent);
    }

    /**
     * 显示网络取消连接Dilaog，让用户确定是否取消
     */
    void showCancelDialog(String content) {
        // The dialog has one OK button that only dismisses it; the activity stays open.
        final MyDialog dialog = new MyDialog(RPTInterfaceActivity.this);
        dialog.setTitle(getText(R.string.content));
        dialog.setContent(content);
        dialog.getLeftButton().setText(getText(R.string.ok));
        dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                overridePendingTransition(R.anim.enter_left, R.anim.exit_right);// 动画执行效果
            }
        });
        dialog.show();
    }

}
