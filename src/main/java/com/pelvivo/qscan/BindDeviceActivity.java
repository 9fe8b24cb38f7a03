/*
 * Shows that the patch was bound. The OK button only closes the screen, sliding it out with the
 * enter_left and exit_right animations.
 */
package com.pelvivo.qscan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelvivo.smartech.R;

/**
 * 贴片绑定成功界面：QRScanActivity 绑定并开始连接后打开
 */
public class BindDeviceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
    }

    public void okAction(View view) {
        // The transition is set right after finish() so that it applies to this exit.
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);// 动画执行效果
    }
}
