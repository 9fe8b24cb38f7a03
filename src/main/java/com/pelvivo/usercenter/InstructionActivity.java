/*
 * Shows a single fixed instruction image in the screen's image view; backAction closes the screen
 * with a slide-left transition like the other user-center screens.
 */
package com.pelvivo.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelvivo.smartech.R;

import java.util.Locale;

public class InstructionActivity extends Activity {

	ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instruction);
		imageView = (ImageView) findViewById(R.id.iv_instruction);
		String language = Locale.getDefault().getCountry();

		// The same drawable is used whatever country the default locale reports.
		imageView.setImageResource(R.drawable.ech_instruction_two);
	}

	public void backAction(View v) {
		this.finish();
		this.overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}
}
