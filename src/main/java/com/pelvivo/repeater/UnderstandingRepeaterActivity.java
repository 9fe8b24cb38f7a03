/*
 * Static screen that only shows the repeater explanation layout; backAction closes it with the
 * same left-slide animation the other repeater screens use.
 */
package com.pelvivo.repeater;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelvivo.smartech.R;

/**
 * @Description 了解中继器
 */
public class UnderstandingRepeaterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_understanding_repeater);
    }

    public void backAction(View view) {
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);// 动画执行效果
    }
}
