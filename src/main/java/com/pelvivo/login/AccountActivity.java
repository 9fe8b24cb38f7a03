/*
 * Asks the server to email a verification code to an address the user typed in. On success it
 * hands the address to FindBackActivity, where the password is reset. Validation errors, server
 * errors and network failures are shown through one replaceable custom toast.
 */
package com.pelvivo.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.smartech.R;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.Util;
import com.pelvivo.view.MyProgressDialog;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpProgram;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送邮箱验证码页面
 *
 */
public class AccountActivity extends Activity {
	
	EditText edt_phone;
	Toast toast = null;
	double density;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		edt_phone = (EditText) findViewById(R.id.edt_phone);
	}
	
	/**
	 * Checks run in order (network, non-empty, email format), and the first failure shows its
	 * toast and stops.
	 */
	public void ceshi(final View view){
		if (!Util.hasNetwork(this)) {
			showToast(getString(R.string.no_network).toString());
			return;
		}
		if (TextUtils.isEmpty(edt_phone.getText())) {
			showToast(getString(R.string.phone).toString());
			return;
		}
		if(!Util.isEmailNo(edt_phone.getText().toString())){
			showToast(getString(R.string.phone_format_wrong).toString());
			return;
		}
		final String verEmail = edt_phone.getText().toString();
		final MyProgressDialog progressDialog = new MyProgressDialog(this);
		progressDialog.setContent(getString(R.string.code_sent).toString());
		// The progress dialog is shown only while the activity is alive, to avoid showing a window
		// for a finishing activity.
		if (!isDestroyed() && !isFinishing()) {
			progressDialog.show();
		}
		SelletixHttpProgram program = new SelletixHttpProgram();
		program.add("verEmail", verEmail);
		
		
		new SelletixHttpClient(MyConfig.IP + "appmember/sendEmail").postAsync(program, new SelletixHttpCallBack() {
			
			@Override
			public void onResponse(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// Only status 200 counts as success; the entered address travels on as the
					// "verEmail" extra that FindBackActivity reads.
					if (jsonObject.getInt("status") == 200) {//成功						
						AccountActivity.this.finish();
						progressDialog.dismiss();
						Intent intent = new Intent(AccountActivity.this, FindBackActivity.class);
						intent.putExtra("verEmail", verEmail);
						startActivity(intent);
						overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
					}else{
						progressDialog.dismiss();
						showToast(getString(R.string.code_fail).toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onFailure(String failMessage, IOException exception) {
				progressDialog.dismiss();
				showToast(getString(R.string.code_fail).toString());
			}
		});
	}
	
	public void backAction(View v){
		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}
	
	@SuppressLint("WrongConstant")
	void showToast(String content){
		// Cancelling the previous toast makes a new message replace the old one instead of
		// queueing behind it.
		if (toast != null) {
			toast.cancel();
		}
		View view = getLayoutInflater().inflate(R.layout.toastshow, null);
		TextView toastshow = (TextView)view.findViewById(R.id.toastshow);
		toastshow.setText(content);
		toast = new Toast(this);
		density = getResources().getDisplayMetrics().density;
		toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
		// A raw millisecond value is passed instead of the LENGTH constants, hence the
		// WrongConstant suppression.
		toast.setDuration(1500);
		toast.setView(view);
		toast.show();
	}
}
