/*
 * Shows that the repeater's Wi-Fi setup finished. Because the result is set in onCreate, the
 * caller gets RESULT_OK however this screen closes.
 */
package com.pelvivo.repeater;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelvivo.smartech.R;

/**
 * @Description 中继器Wi-Fi配置完成界面
 */
public class BindRepeaterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_repeater);
        // RepeaterActivity 收到 RESULT_OK 后逐级关闭配置流程的界面
        setResult(RESULT_OK);
    }

    public void okAction(View view) {
        // The transition set after finish() replaces the default exit animation.
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);// 动画执行效果
    }
}
