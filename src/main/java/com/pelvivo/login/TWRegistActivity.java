/*
 * Registers a new account by email and password, then signs the user straight in. The confirm
 * button is enabled only while the terms check box is ticked. Its click validates the fields and
 * asks the server whether the address may be used; only a status of 200 leads to sure(), which
 * posts the registration. A successful response is parsed like a login: local users and patches
 * are replaced, and the token and account fields go to preferences. It then broadcasts
 * LoginActivity.Exit to close the login screen, opens MainActivity and finishes.
 */
package com.pelvivo.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.databasemode.Patchs;
import com.pelvivo.databasemode.Person;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.smartech.BaseActivity;
import com.pelvivo.smartech.MainActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.usercenter.PrivacyActivity;
import com.pelvivo.usercenter.TermofUseActivity;
import com.pelvivo.utils.MD5Util;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpProgram;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWRegistActivity extends BaseActivity implements View.OnClickListener {


	LinearLayout line_one;
	EditText edt_pwd,edt_pwd_two,edt_phone;
	Button btn_next,btn_sure;
	DataBaseUtil databaseUtil;
	MySharedPreferences mySharedPreferences;
	CheckBox checkBox;
	/**
	 * Mirrors the check box state through the change listener; its initial false leaves the box
	 * unticked when the screen opens.
	 */
	boolean check_flag = false;
	/**
	 * Enables the confirm button only while the box is ticked, so registration can't start until
	 * the terms are accepted.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//判断选择框是否被选中，返回true，或false
			if (checkBox.isChecked()){
				btn_sure.setEnabled(true);
			}else {
				btn_sure.setEnabled(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tw_regist_password);
	    databaseUtil = DataBaseUtil.getInstance(this);
		mySharedPreferences = MySharedPreferences.getInstance(this);
	    init();
	}
	void init(){
		line_one = (LinearLayout)findViewById(R.id.line_one);
		edt_phone = (EditText)findViewById(R.id.et_phone);
		// Sets the email input type, so the keyboard offers address characters.
		edt_phone.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		edt_phone.setFocusable(true);
		edt_phone.setFocusableInTouchMode(true);
		edt_phone.requestFocus();
		checkBox = (CheckBox)findViewById(R.id.CheckBox);
		checkBox.setOnClickListener(listener);
		// Runs before the change listener is attached, so setting the initial state triggers no
		// callback.
		checkBox.setChecked(check_flag);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				check_flag = isChecked;
			}
		});
		edt_pwd = (EditText)findViewById(R.id.et_pwd);
		edt_pwd_two = (EditText)findViewById(R.id.et_again_pwd);
		btn_sure = (Button)findViewById(R.id.bt_sure);
		btn_sure.setOnClickListener(this);
	   	// The button starts disabled and only the check box listener enables it.
	   	btn_sure.setEnabled(false);
	}

	/**
	 * Closes the screen with the reverse slide, matching the animation used to open it.
	 */
	public void BackAction(View view){
		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	/**
	 * Opens the terms page; privateInfo below opens the privacy page in the same way.
	 */
	public void RegistInfo(View view){
		startActivity(new Intent(this, TermofUseActivity.class));
	}

	public void  privateInfo(View view){
		startActivity(new Intent(this, PrivacyActivity.class));
	}

    /**
     * Holds the address being registered. onClick sets it before the email check, and sure() reads
     * the field again, so the registration posts whatever the field holds when sure() runs.
     */
    String verEmail = "";
	/**
	 * Disables the confirm button at once, so another tap can't send a second registration while
	 * this one is pending. It posts the MD5 hash of each password field, the device identifiers
	 * and verLang "1".
	 */
	void sure(){
		btn_sure.setEnabled(false);
		verEmail = edt_phone.getText().toString();
		String pwdone = edt_pwd.getText().toString();
		String pwdtwo =  edt_pwd_two.getText().toString();
		final MyProgressDialog progressDialog = new MyProgressDialog(this);
		progressDialog.setContent(getString(R.string.getting).toString());
		progressDialog.show();
		SelletixHttpProgram program = new SelletixHttpProgram();
		program.add("verEmail", verEmail);
		program.add("verPassword", MD5Util.md5(pwdone));
		program.add("rePassword", MD5Util.md5(pwdtwo));
		program.add("verDevice",Util.getVerDevice(this));
		program.add("verLang","1");
		program.add("deviceToken", Util.getPhoneID(this));
		SelletixHttpClient selletixHttpClient = new SelletixHttpClient(MyConfig.IP+"appmember/register");
		selletixHttpClient.postAsync(program, new SelletixHttpCallBack(){

			@Override
			public void onFailure(String requestUrl,IOException err) {
			    progressDialog.dismiss();
				showToast(getString(R.string.regist_fail).toString());
			}

			@Override
			public void onResponse(String resString) {
			    progressDialog.dismiss();
				try {
					JSONObject result = new JSONObject(resString);
					int status = result.getInt("status");
					//成功
					if(status == 200){
						showToast(getText(R.string.regist_success).toString());
						// Clears local data before saving the new account's users, in the same way
						// as a login.
						databaseUtil.deleteALL();
						//存用户一条或者多条
						JSONArray jsonArrayUser = result.getJSONArray("users");
						if(jsonArrayUser!=null&&jsonArrayUser.length()>0){
							for(int i=0;i<jsonArrayUser.length();i++){
								JSONObject user = (JSONObject) jsonArrayUser.opt(i);
								int userId = user.getInt("userId");
								String createTime = user.getString("createTime");
								int userStatus = user.getInt("userStatus");
								int userSex = user.getInt("userSex");
								String userName = user.getString("userName");
								String userInfo = "";
								if(user.has("userInfo")){
									userInfo = user.getString("userInfo");
								}
								String userBirthday = user.getString("userBirthday");

								String userHead = user.getString("userHead");
								int accId = user.getInt("accId");
								Person person = new Person();
								person.setUserId(userId);
								person.setUserStatus(userStatus);
								person.setUserSex(userSex);

								person.setUserName(userName);
								person.setUserBirthday(userBirthday);
								person.setUserHead(userHead);
								person.setUserInfo(userInfo);
								person.setAccId(accId);
								databaseUtil.savePerson(person);
							}
						}
						//存account一条
						JSONObject jsonObject = result.getJSONObject("account");
						String createTime = jsonObject.getString("createTime");
						String token = jsonObject.getString("token");
						int verStatus = jsonObject.getInt("verStatus");
						String verPhone = jsonObject.getString("verPhone");
						//保存到应用
						mySharedPreferences.saveToken(token);
						mySharedPreferences.saveUserLoginPhoneNum(verPhone);
						mySharedPreferences.saveVerStatus(verStatus);
						mySharedPreferences.saveCreateTime(createTime);
						mySharedPreferences.saveIsLogined(true);

						//存patchs多条
						JSONArray jsonArrayPatch = result.getJSONArray("patchs");
						databaseUtil.deleteAllPatchs();
						if(jsonArrayPatch!=null&&jsonArrayPatch.length()>0){
							for(int i=0;i<jsonArrayPatch.length();i++){
								JSONObject patch = (JSONObject)jsonArrayPatch.opt(i);
								int userId = patch.getInt("userId");
								String patchId = patch.getString("patchId");
								String patchMac = patch.getString("patchMac");
								// Same MAC rule as login: shorter than 12 characters is skipped,
								// 17 characters is kept, and otherwise the first 12 characters are
								// split into colon-separated pairs.
								if(patchMac.length() < 12){//没有完整地址的贴片无法连接，不存
									continue;
								}
								Patchs patchs = new Patchs();
								patchs.setUserId(userId);
								patchs.setPatchId(patchId);
								if(patchMac.length() == 17){
									patchs.setPatchMac(patchMac);
								}else {
									patchs.setPatchMac(patchMac.substring(0,2)+":"+
											patchMac.substring(2,4)+":"+
											patchMac.substring(4,6)+":"+
											patchMac.substring(6,8)+":"+
											patchMac.substring(8,10)+":"+
											patchMac.substring(10,12));
								}
								patchs.setFlag(0);
								databaseUtil.savePaths(patchs);
							}
						}
						// Closes LoginActivity if it is still open, so Back from MainActivity
						// can't return to it.
						Intent intent_1 = new Intent(LoginActivity.Exit);
						sendBroadcast(intent_1);
						Intent intent = new Intent(TWRegistActivity.this,MainActivity.class);
						startActivity(intent);
						TWRegistActivity.this.finish();
						overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
					}else{
					   showToast(getText(R.string.regist_fail).toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}
	Toast toast = null;
	@SuppressLint("WrongConstant")
	void showToast(String text){
		if(toast!=null){
			toast.cancel();
		}
		View view = getLayoutInflater().inflate(R.layout.toastshow,null);
		TextView textView = (TextView)view.findViewById(R.id.toastshow);
		textView.setText(text);
		toast = new Toast(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;
		toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0,0);
		toast.setDuration(1500);
		toast.setView(view);
		toast.show();
	}

	Handler handler = new Handler();
	/**
	 * Shows a reminder dialog whose OK button closes it and finishes this screen with the reverse
	 * slide.
	 */
	void showSuccessDialog(String strcontent){
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setTitle(getString(R.string.reminders).toString());
		myDialog.setContent(strcontent);
		myDialog.getLeftButton().setText(getString(R.string.ok));
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				finish();
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			}
		});
		myDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(MyConfig.UMENG_SDK_OPEN){
			MobclickAgent.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(MyConfig.UMENG_SDK_OPEN){
			MobclickAgent.onPause(this);
		}
	}

	/**
	 * Pairs the system Back action with the same reverse animation that BackAction uses.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	/**
	 * Checks run in order: network, empty address, address format, then each password for being
	 * empty and at least 6 characters, then whether the two match. The first failure shows a toast
	 * and stops, so a 5-character password never reaches the server.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId()== R.id.bt_sure){
			if(!Util.hasNetwork(this)){
				showToast(getString(R.string.no_network).toString());
				return;
			}
			if(TextUtils.isEmpty(edt_phone.getText())){
				showToast(getString(R.string.phone).toString());
				return;
			}
			if(!Util.isEmailNo(edt_phone.getText().toString())){
				showToast(getString(R.string.phone_format_wrong).toString());
				return;
			}
			if(TextUtils.isEmpty(edt_pwd.getText())){
				showToast(getString(R.string.pwd_hint).toString());
				return;
			}
			if(edt_pwd.getText().toString().length()< 6){
				showToast(getString(R.string.pwd_short).toString());
				return;
			}
			if(TextUtils.isEmpty(edt_pwd_two.getText())){
				showToast(getString(R.string.pwd_hint).toString());
				return;
			}
			if(edt_pwd_two.getText().toString().length()< 6){
				showToast(getString(R.string.pwd_short).toString());
				return;
			}
			if(!edt_pwd.getText().toString().equals(edt_pwd_two.getText().toString())){
				showToast(getString(R.string.pwd_un_same).toString());
				return;
			}
			verEmail = edt_phone.getText().toString();

			//先检查邮箱
			SelletixHttpProgram programCheckEmail = new SelletixHttpProgram();
			// The address is checked first, and sure() runs only on status 200. Any other status
			// shows ech_checkEmail_no and a network failure shows regist_fail. No progress dialog
			// is shown during this check.
			programCheckEmail.add("verEmail",verEmail);
			SelletixHttpClient selletixHttpClientEmail = new SelletixHttpClient(MyConfig.IP+"appmember/checkEmail");
			selletixHttpClientEmail.postAsync(programCheckEmail, new SelletixHttpCallBack(){

				@Override
				public void onFailure(String requestUrl,IOException err) {
					showToast(getString(R.string.regist_fail).toString());
				}

				@Override
				public void onResponse(String resString) {
					try {
						JSONObject resultEmail = new JSONObject(resString);
						int status = resultEmail.getInt("status");
						if(status == 200){//成功
							sure();
						}else{//失败
							showToast(getText(R.string.ech_checkEmail_no).toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
