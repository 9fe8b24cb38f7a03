/*
 * Static FAQ screen on a plain Activity that shows its layout and, on backAction, closes with the
 * enter_left / exit_right animation pair.
 */
package com.pelvivo.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelvivo.smartech.R;

public class FAQsActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqs);

    }
    public void backAction(View v){
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
    }
}
