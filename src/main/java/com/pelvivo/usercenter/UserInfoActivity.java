/*
 * Shows the stored login phone number and offers two actions: open ChangePasswordActivity or close
 * the screen. onCreate sets the layout, gets a MySharedPreferences over the shared "allname" file,
 * then calls init, which puts the phone number into tv_phone. showToast shows a custom toast that
 * replaces the one it showed before.
 */
package com.pelvivo.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.smartech.BaseActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MySharedPreferences;

public class UserInfoActivity extends BaseActivity{
    TextView tv_phone;
    MySharedPreferences mySharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        mySharedPreferences = MySharedPreferences.getInstance(this);

        // init must run after setContentView and after mySharedPreferences is set, because it
        // looks up tv_phone in the layout and reads the number from the preferences.
        init();
    }

    void init() {
        tv_phone = (TextView)findViewById(R.id.tv_phone);
        // Shows an empty field when no number has been saved, since the getter defaults to "".
        tv_phone.setText(mySharedPreferences.getUserLoginPhoneNum());
    }

    public void changeAction(View v) {
        Intent intent = new Intent(UserInfoActivity.this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    public void backAction(View v) {
        finish();
    }

    Toast toast = null;
    void showToast(String msg){
        // Cancelling the earlier toast first makes a new message replace it at once instead of
        // waiting behind it.
        if (toast != null) {
            toast.cancel();
        }
        LayoutInflater inflater = getLayoutInflater();
        View toastView = inflater.inflate(R.layout.toastshow, null);
        TextView tvtoast = (TextView)toastView.findViewById(R.id.toastshow);
        tvtoast.setText(msg);

        toast = new Toast(UserInfoActivity.this);
        float density = getResources().getDisplayMetrics().density;
        // FILL_HORIZONTAL stretches the toast view across the screen width, and CENTER_VERTICAL
        // places it mid-height.
        toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.FILL_HORIZONTAL,0,0);// 对齐方式、X轴偏移、Y轴偏移
        toast.setDuration(1500);
        toast.setView(toastView); //设置视图
        toast.show();
    }
}
