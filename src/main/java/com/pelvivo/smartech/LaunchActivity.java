/*
 * Picks the first screen and closes itself. On first use it opens the guide with FLAG 1, clears
 * the first-use flag, and stores each name from the common symptom and drug string arrays as a
 * database row. Later launches open the main screen when the stored login flag is set, and the
 * login screen otherwise.
 */
package com.pelvivo.smartech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvivo.databasemode.DrugsInfo;
import com.pelvivo.databasemode.SymptomInfo;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.login.LoginActivity;
import com.pelvivo.utils.MySharedPreferences;

/**
 * 启动页：第一次使用进入引导页，已登录进入主界面，否则进入登录界面
 */
public class LaunchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MySharedPreferences mySharedPreferences = MySharedPreferences.getInstance(this);
		Intent intent;
		if (mySharedPreferences.getIsFirstUse()) {
			// FLAG 1: the guide's enter button goes on to login
			intent = new Intent(this, GuideActivity.class);
			intent.putExtra("FLAG", 1);
			mySharedPreferences.saveIsFirstUse(false);
			// 常用症状和药品：记录页面的可选项
			DataBaseUtil dataBaseUtil = DataBaseUtil.getInstance(this);
			for (String name : getResources().getStringArray(R.array.common_symptoms)) {
				dataBaseUtil.saveSymptomInfo(new SymptomInfo(null, name));
			}
			for (String name : getResources().getStringArray(R.array.common_drugs)) {
				dataBaseUtil.saveDrugsInfo(new DrugsInfo(null, name));
			}
		} else if (mySharedPreferences.getIsLogined()) {
			intent = new Intent(this, MainActivity.class);
		} else {
			intent = new Intent(this, LoginActivity.class);
		}
		startActivity(intent);
		// Finishing here keeps this screen off the back stack, so Back from the next screen does
		// not return to it.
		finish();
	}
}
