/*
 * Static company introduction screen that only shows its layout and closes when backAction is
 * tapped.
 */
package com.pelvivo.usercenter;

import android.os.Bundle;
import android.view.View;

import com.pelvivo.smartech.BaseActivity;
import com.pelvivo.smartech.R;

public class CompanyIntroActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_intro);
    }
    public void backAction(View v){
        finish();
    }
}
