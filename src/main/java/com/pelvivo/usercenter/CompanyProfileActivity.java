/*
 * Static company profile screen on a plain Activity rather than BaseActivity; it shows its layout
 * and closes on backAction.
 */
package com.pelvivo.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelvivo.smartech.R;

public class CompanyProfileActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_profile);
    }
    public void backAction(View v){
        finish();
    }
}
