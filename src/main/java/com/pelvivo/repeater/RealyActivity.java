/*
 * Entry screen for a user without a repeater, linking to an explanation screen and to the QR
 * scanner used to bind one. Both links first check for a network and show a custom toast when
 * there is none. When the scanner returns RESULT_OK for request 1, this screen closes itself, so
 * the user does not land back on it after binding.
 */
package com.pelvivo.repeater;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.smartech.R;
import com.pelvivo.utils.Util;
import com.zbar.RCaptureActivity;

/**
 * @Description 中继设备界面
 */
public class RealyActivity extends Activity {

    double density;

    Toast toast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realy);
    }

    public void backAction(View view) {
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);// 动画执行效果
    }

    public void knowrealy(View view) {
        if (!Util.hasNetwork(this)) {
            showToast(getString(R.string.no_network));
            return;
        }
        Intent intent = new Intent(this, UnderstandingRepeaterActivity.class);
        startActivity(intent);
    }

    public void repeater(View view) {
        if (!Util.hasNetwork(this)) {
            showToast(getString(R.string.no_network));
            return;
        }
        Intent intent = new Intent(this, RCaptureActivity.class);
        intent.putExtra("mac", "");
        // Passes an empty mac; request code 1 is the one onActivityResult checks.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示toast
     */
    void showToast(String text) {
        // Cancelling the previous toast keeps rapid calls from queueing several messages, so only
        // the newest one is shown.
        if (toast != null) {
            toast.cancel();
        }
        View layout = getLayoutInflater().inflate(R.layout.toastshow,
                null);
        TextView tv = (TextView) layout.findViewById(R.id.toastshow);
        tv.setText(text);

        toast = new Toast(this);
        density = getResources().getDisplayMetrics().density;
        // Centered vertically and stretched across the full screen width.
        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

}
