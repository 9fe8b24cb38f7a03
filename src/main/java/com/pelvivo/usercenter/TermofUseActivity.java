/*
 * Shows the terms-of-use layout; backAction closes it with the slide-back animation that
 * RemindSetActivity also uses.
 */
package com.pelvivo.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelvivo.smartech.R;

public class TermofUseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_termof_use);
	}
	public void backAction(View view){
		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}
}
