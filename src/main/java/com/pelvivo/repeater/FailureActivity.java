/*
 * Shows that the repeater's Wi-Fi setup failed. No result is set, so the caller gets
 * RESULT_CANCELED when OK closes it.
 */
package com.pelvivo.repeater;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelvivo.smartech.R;

/**
 * @Description 中继器Wi-Fi配置失败界面
 */
public class FailureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repeater_failure);
    }

    public void okAction(View view) {
        // The transition set after finish() replaces the default exit animation.
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);// 动画执行效果
    }
}
