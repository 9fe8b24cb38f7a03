/*
 * Completes a password reset, using the email address passed in as the "verEmail" extra and the
 * code the user received by email. sure() checks network, code and password locally. It then posts
 * the MD5 hash of the new password, under both the new and the repeat field, with the address and
 * the code. The outcome is shown as a toast, or as a success dialog whose OK button closes the
 * screen. Analytics session calls wrap onResume and onPause when enabled in MyConfig.
 */
package com.pelvivo.login;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.smartech.BaseActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MD5Util;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.Util;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpProgram;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码
 * 
 */
public class FindBackActivity extends BaseActivity implements OnClickListener {

	EditText edt_phone, edt_code, edt_pwd;
	Button btn_sure;
	Toast toast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpwd);
		init();
	}

	void init() {
		edt_phone = (EditText) findViewById(R.id.et_phone);
		edt_code = (EditText) findViewById(R.id.et_auth_code);
		edt_pwd = (EditText) findViewById(R.id.et_new_pwd);

		btn_sure = (Button) findViewById(R.id.bt_sure);
		btn_sure.setOnClickListener(this);
	}

	public void backAction(View v) {
		FindBackActivity.this.finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_sure:
			sure();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Validation stops at the first failure and shows its toast; the request is sent only if all
	 * checks pass.
	 */
	void sure(){
		if (!Util.hasNetwork(this)) {
			showToast(getString(R.string.no_network).toString());
			return;
		}
		if (TextUtils.isEmpty(edt_code.getText())) {
			showToast(getString(R.string.import_auth).toString());
			return;
		}
		if (TextUtils.isEmpty(edt_pwd.getText())) {
			showToast(getString(R.string.new_pwd).toString());
			return;
		}
		// Lengths 0 to 5 are rejected, so a new password must have at least six characters.
		switch (edt_pwd.getText().toString().length()) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			showToast(getString(R.string.pwd).toString());
			return;
		default:
			break;
		}
		final MyProgressDialog progressDialog = new MyProgressDialog(this);
		progressDialog.setContent(getString(R.string.saving).toString());
		progressDialog.show();
		// Relies on the extra set by AccountActivity; getExtras() returns null if this screen is
		// opened without extras.
		String verEmail = getIntent().getExtras().getString("verEmail");
		String code = edt_code.getText().toString();
		String password = edt_pwd.getText().toString();
		SelletixHttpProgram program = new SelletixHttpProgram();
		program.add("verEmail", verEmail);
		// Only the MD5 hash is sent, and the same hash fills both verPassword and rePassword,
		// since the user types the password once.
		program.add("verPassword", MD5Util.md5(password));
		program.add("code", code);
		program.add("rePassword",MD5Util.md5(password));
		new SelletixHttpClient(
				MyConfig.IP + "appmember/reSetPassword").postAsync(program,
				new SelletixHttpCallBack() {

					@Override
					public void onResponse(String result) {
						// The dialog is dismissed before parsing, so it closes on success, on
						// error status and on malformed JSON alike.
						progressDialog.dismiss();
						try {
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject.getInt("status") == 200) {// 成功
								showSuccessDialog(getResources().getString(R.string.pwd_update_success).toString());
							}else{
								showToast(getResources().getString(R.string.pwd_update_fail).toString());
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// Malformed JSON is reported to the user as the same failure as a
							// non-200 status.
							showToast(getResources().getString(R.string.pwd_update_fail).toString());
						}

					}

					@Override
					public void onFailure(String failMessage,
							IOException exception) {
						progressDialog.dismiss();
						showToast(getResources().getString(R.string.pwd_update_fail).toString());
					}
				});
	}

	@SuppressLint("WrongConstant")
	void showToast(String content) {
		if (toast != null) {
			toast.cancel();
		}
		View view = getLayoutInflater().inflate(R.layout.toastshow, null);
		TextView toastshow = (TextView) view.findViewById(R.id.toastshow);
		toastshow.setText(content);
		toast = new Toast(this);
		float density = getResources().getDisplayMetrics().density;
		toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.setDuration(1500);
		toast.setView(view);
		toast.show();
	}
	/**
	 * Closing the dialog with OK also finishes the activity, using the same slide-out animation as
	 * backAction.
	 */
	void showSuccessDialog(String content){
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setTitle(getString(R.string.reminders).toString());
		myDialog.setContent(content);
		myDialog.getLeftButton().setText(getString(R.string.ok));
		myDialog.getLeftButton().setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				FindBackActivity.this.finish();
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			}
		});
		myDialog.show();
	}
	

	/**
	 * The message code that makes handler show the success dialog.
	 */
	private final int SET_PWD_SUCESS = 6;

	/**
	 * Handles only the code above, showing the success dialog with the set-password text; other
	 * codes are ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SET_PWD_SUCESS:
				showSuccessDialog(getString(R.string.set_pwd_sucess).toString());
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking runs only when MyConfig.UMENG_SDK_OPEN is set; onPause checks
		// the same flag, so the calls stay paired.
		if (MyConfig.UMENG_SDK_OPEN) {
			MobclickAgent.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (MyConfig.UMENG_SDK_OPEN) {
			MobclickAgent.onPause(this);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Gives the system back button the same slide-out animation as backAction.
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

}
