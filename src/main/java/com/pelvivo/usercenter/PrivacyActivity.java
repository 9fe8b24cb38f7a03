/*
 * Displays the privacy layout; backAction finishes the screen with the system's default
 * transition.
 */
package com.pelvivo.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelvivo.smartech.R;

public class PrivacyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
	}

	//返回
	public void backAction(View v){
		this.finish();
	}

}
