/*
 * Runs a QR scanning fragment plus a manual code field to obtain a 12-character device code, then
 * either opens RepeaterActivity directly or asks the server whether that code is already bound.
 * Scanned and typed codes both pass through handleDecode, which rejects 9-character V01 codes and
 * any length other than 12. The mac extra on the launching intent decides whether the server check
 * in bindPid runs. scan_flag blocks repeat codes until onRestart clears it, and a RESULT_OK from
 * RepeaterActivity under request code 1 is passed back before this screen finishes.
 */
package com.zbar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.repeater.RepeaterActivity;
import com.pelvivo.service.MyService;
import com.pelvivo.smartech.HBApplication;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpProgram;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("LongLogTag")
public class RCaptureActivity extends FragmentActivity{
	/**
	 * Created in onCreate and placed in fl_my_container. onStart reads et_code from its view, so
	 * that view must exist by then.
	 */
	private CaptureFragment captureFragment;
	HBApplication application;
	DataBaseUtil dataBaseUtil;
	EditText et_code;
	int select_tag=0;
	/**
	 * Overwritten in onCreate from the USERID_TAG extra, which yields -1 rather than this 0 when
	 * the extra is absent.
	 */
	int userId=0;
    /**
     * A successful decode forwards the text to handleDecode. A failed one shows bind_fail in the
     * dialog whose button finishes this screen.
     */
    CodeUtils.AnalyzeCallback analyzeCallback=new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
			handleDecode(result);
        }

        @Override
        public void onAnalyzeFailed() {
			String msg=getResources().getString(R.string.bind_fail);
            showCancelDialog(msg);
        }
    };
	MySharedPreferences mySharedPreferences;
	/**
	 * Set once a 12-character code starts a bind or opens the repeater screen. While it is true,
	 * handleDecode only updates et_code and ignores the code.
	 */
	boolean scan_flag=false;
	/**
	 * Holds the upper-cased 12-character code, e.g. "a1b2c3d4e5f6" becomes "A1B2C3D4E5F6". It is
	 * sent as wifiCode and copied into MyConfig.mac.
	 */
	String addressShort="";
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinds a finished player to the start so the same sound can be played again.
            mediaPlayer.seekTo(0);
        }
    };
	/**
	 * Filled by addListMySharedPreferences with the instances for indices 0, 1 and 2, in that
	 * order.
	 */
	ArrayList<MySharedPreferences> list_preferences = new ArrayList<MySharedPreferences>();
	MySharedPreferences preferences = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rscanner);
		captureFragment = new CaptureFragment();
		// 为二维码扫描界面设置自定义布局，根据需要，开发者也可以不用调用该方法，采用默认的布局
		CodeUtils.setFragmentArgs(captureFragment, R.layout.my_camera_);
		captureFragment.setAnalyzeCallback(analyzeCallback);
		// The callback is set before the commit, so the first decode from the fragment already
		// reaches handleDecode.
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();
		Intent intent = getIntent();
		select_tag = intent.getIntExtra(MyService.SELECT_TAG, 0);
		Log.e("ZalvaZo_Api_Wrist_Android", "select_tag:" + select_tag);
		userId=intent.getIntExtra(MyService.USERID_TAG,-1);
		mySharedPreferences = MySharedPreferences.getInstance(this);
		addListMySharedPreferences();
		application=(HBApplication)getApplication();
		dataBaseUtil=DataBaseUtil.getInstance(this);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			// Asks for the camera permission under request code 3 only when it is not already
			// granted.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA},
					3);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Looked up again on every start. Both handleDecode and connect use this field.
		et_code=(EditText) captureFragment.getView().findViewById(R.id.et_code);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
    @Override
    protected void onPause() {
        super.onPause();
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void handleDecode(String code){
		// The code is shown in the field before any check, even when scan_flag then stops the
		// rest.
		et_code.setText(code);
		if(scan_flag) return ;
		// A 9-character code starting V01 or v01, such as "V01234567", gets the home_page message
		// instead of binding. Other V01 lengths fall through to the length check.
		if(code.startsWith("V01")||code.startsWith("v01")){
			if(code.length()==9){
				showCancelDialog(getString(R.string.home_page));
				return;
			}
		}
		if(code.length()==12){
			scan_flag=true;
			addressShort = code.toUpperCase();
			// The mac extra is compared with the upper-cased code, so a passed mac can only match
			// when it is written in upper case.
			String mac=getIntent().getExtras().getString("mac");
			if(!mac.equals("")){
				// If the scanned code equals the passed mac, the bind check is skipped and the
				// repeater screen opens with alreadyBound=1. Any other code goes through the server check.
				if(mac.equals(addressShort)){
					Intent intent=new Intent(RCaptureActivity.this,RepeaterActivity.class);
					MyConfig.mac=addressShort;
					RepeaterActivity.alreadyBound=1;
					startActivityForResult(intent,1);
				}else bindDevice();
			}else bindDevice();
		}else{
			showCancelDialog(getString(R.string.scan_ech));
		}
	}

	@Override
	protected void onRestart() {
		// Clears the guard before the screen shows again, so a user returning from
		// RepeaterActivity can enter another code.
		scan_flag=false;
		super.onRestart();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both paths that open RepeaterActivity use request code 1. Any result other than
        // RESULT_OK leaves this screen open.
        if(requestCode==1&&resultCode==RESULT_OK){
			setResult(RESULT_OK);
			finish();
        }
    }

    void addListMySharedPreferences() {
        // preferences is null only on the first call, so the list is filled once. The field ends
        // up holding the index-2 instance.
        if (preferences == null) {
            preferences = MySharedPreferences.getInstance(this,
                    0);
            list_preferences.add(preferences);
            preferences = MySharedPreferences.getInstance(this,
                    1);
            list_preferences.add(preferences);
            preferences = MySharedPreferences.getInstance(this,
                    2);
            list_preferences.add(preferences);
            mySharedPreferences = MySharedPreferences.getInstance(this);
        }
    }
	void showCancelDialog(String content) {
		final MyDialog dialog = new MyDialog(this);
		dialog.setTitle(getText(R.string.content));
		dialog.setContent(content);
		dialog.getLeftButton().setText(getText(R.string.ok));
		dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				finish();
				overridePendingTransition(R.anim.enter_left,R.anim.exit_right);
			}
		});
        // Skips showing the dialog when the activity is finishing or destroyed, because the HTTP
        // callbacks can arrive after the screen is gone.
        if(!this.isFinishing()&&!this.isDestroyed()){
            dialog.show();
        }

	}
	void bindDevice(){
		// With no network, no request is made, and the dialog's button ends the screen while
		// scan_flag stays true.
		if(!Util.hasNetwork(this)){
			String nonetwork=getResources().getString(R.string.no_network);
			showCancelDialog(nonetwork);
			return;
		}
			bindPid();
	}

	void bindPid(){
		final MyProgressDialog progressDialog=new MyProgressDialog(this);
		progressDialog.setContent(getResources().getString(R.string.connect_and_bind));
		progressDialog.show();
		SelletixHttpProgram program=new SelletixHttpProgram();
		program.add("wifiCode" , addressShort);
		// Posts the code as wifiCode to apptem/getBindInfoWIFI under MyConfig.IP. The reply is
		// parsed as JSON with a status string and a data member holding an object with an integer
		// isBind.
		SelletixHttpClient client=new SelletixHttpClient(MyConfig.IP+"apptem/getBindInfoWIFI");
		client.postAsync(program,new SelletixHttpCallBack() {
			@Override
			public void onFailure(String url, IOException exception) {
				progressDialog.dismiss();
				String errorMsg=getResources().getString(R.string.bind_fail);
				showCancelDialog(errorMsg);
			}

			@Override
			public void onResponse(String result) {
				try {
					JSONObject jo=new JSONObject(result);
					// Status is trimmed before the comparison, so " 200 " still counts as success.
					// Any other status, a missing key or malformed JSON caught below shows
					// bind_fail.
					String status=jo.getString("status").trim();
					if("200".equals(status)){
						String data=jo.getString("data");
						// data is read with getString and parsed a second time, which accepts
						// either a nested object or a string that contains JSON.
						JSONObject dataObject=new JSONObject(data);
						Integer isBind=dataObject.getInt("isBind");
						// isBind 0 means not yet bound: the repeater screen opens with alreadyBound=0. A
						// value of 1 shows the already-bound message. Any other value leaves the
						// progress dialog open with no message.
						if(isBind==0){
							progressDialog.dismiss();
							Intent intent=new Intent(RCaptureActivity.this,RepeaterActivity.class);
							MyConfig.mac=addressShort;
							RepeaterActivity.alreadyBound=0;
							startActivityForResult(intent,1);
						}else if(isBind==1){
							progressDialog.dismiss();
							String msg=getResources().getString(R.string.yes_e_box);
							showCancelDialog(msg);
						}
					}else{
						progressDialog.dismiss();
						String msg=getResources().getString(R.string.bind_fail);
						showCancelDialog(msg);
					}
				}catch (JSONException e){
					progressDialog.dismiss();
					String msg=getResources().getString(R.string.bind_fail);
					showCancelDialog(msg);
				}
			}

		});
	}

	public void connect(View view){
		String code=et_code.getText().toString();
		// A 9-character V01 code gets a toast here, rather than the dialog that handleDecode would
		// show for the same code.
		if (TextUtils.isEmpty(et_code.getText())) {
			Toast.makeText(this, getString(R.string.input_code), Toast.LENGTH_SHORT).show();
			return;
		}else if(code.startsWith("V01")||code.startsWith("v01")){
			if(code.length()==9){
				Toast.makeText(this, getString(R.string.home_page), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// Only 12-character input reaches handleDecode, which repeats the checks and writes the
		// same text back into et_code.
		if(code.length()==12)
			handleDecode(code);
		else
			Toast.makeText(this,getString(R.string.scan_ech), Toast.LENGTH_SHORT).show();
	}
	public void backAction(View view){
		// Finishes without setting a result, so the caller sees no RESULT_OK.
		finish();
	}
}
