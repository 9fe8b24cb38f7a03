/*
 * Builds a modal dialog with a bold title, content text and up to two buttons, and grows the
 * content area with the title and content lengths. Callers set the texts before the first show.
 * onCreate reads them once to hide an empty right button, compute the height, and enlarge and bold
 * two exact content values. It also hides an empty title or content.
 */
package com.pelvivo.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.smartech.R;

public class MyDialog extends Dialog {

	Context context;
	Button btn_left, btn_right;
	TextView tv_title, tv_content;
	View view, line_vertical;
	RelativeLayout relative_area;
	float density;

	public MyDialog(Context context) {
		super(context, R.style.MyDialog);
		this.context = context;
		view = LayoutInflater.from(context).inflate(R.layout.dialog_my, null);
		relative_area = (RelativeLayout) view.findViewById(R.id.relative_area);
		tv_title = (TextView) view.findViewById(R.id.text_title);
		tv_content = (TextView) view.findViewById(R.id.text_content);
		btn_left = (Button) view.findViewById(R.id.btn_mydialog_left);
		btn_right = (Button) view.findViewById(R.id.btn_mydialog_right);
		line_vertical = view.findViewById(R.id.line_vertical);
		this.density = context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(false);

		if (btn_right.getText() == null || btn_right.getText().equals("")) {
			btn_right.setVisibility(View.GONE);
			line_vertical.setVisibility(View.GONE);
		}
		int contentBottomHeight;
		int textLength;
		String country = context.getResources().getConfiguration().locale.getCountry();
		if (country.equals("CN")) {
			textLength = 25;
		} else {
			textLength = 36;
		}

		// Title blocks use textLength - 5 characters and content blocks use textLength. For
		// example, under CN a 30-character title gives 30 / 20 = 1 and 60 characters of content
		// give 60 / 25 = 2. That makes 3 * 30 + 130 = 220 dp, which is 440 px at density 2.0.
		contentBottomHeight = (int) (((tv_title.getText().toString().length() / (textLength - 5) + tv_content.getText().toString().length() / textLength) * 30 + 130) * density);
		// For either of two fixed content strings, the text becomes bold at 18 sp and the area
		// shrinks by 15 dp. The compound subtraction casts the result back to int.
		if ("service@vendor.example".equals(tv_content.getText().toString())) {
			tv_content.getPaint().setFakeBoldText(true);
			tv_content.setTextSize(18);
			contentBottomHeight -= 15 * density;
		}
		if (tv_content.getText().toString().equals("www.vendor.example")) {
			tv_content.getPaint().setFakeBoldText(true);
			tv_content.setTextSize(18);
			contentBottomHeight -= 15 * density;
		}
		RelativeLayout.LayoutParams paramsBottom = new RelativeLayout.LayoutParams((int) (250 * density), contentBottomHeight);
		relative_area.setLayoutParams(paramsBottom);
		tv_title.getPaint().setFakeBoldText(true);
		// Hiding happens after the height is computed, so an empty title or content simply adds
		// zero blocks to it.
		if (tv_title.getText().toString() == null || tv_title.getText().toString().equals("")) {
			tv_title.setVisibility(View.GONE);
		}
		if (tv_content.getText().toString() == null || tv_content.getText().toString().equals("")) {
			tv_content.setVisibility(View.GONE);
		}
		setContentView(view);
	}

	/**
	 * Overrides Dialog.setTitle, so the text goes to the layout's title view and not to the window
	 * title.
	 */
	public void setTitle(CharSequence titleText) {
		tv_title.setText(titleText);
	}

	public void setTitle(int resId) {
		tv_title.setText(resId);
	}

	public void setContent(CharSequence contentText) {
		tv_content.setText(contentText);
	}

	public void setContent(int resId) {
		tv_content.setText(resId);
	}

	public void setLeftButtonText(CharSequence leftText) {
		btn_left.setText(leftText);
	}

	public void setLeftButtonText(int resId) {
		btn_left.setText(resId);
	}

	public void setRightButtonText(CharSequence rightText) {
		btn_right.setText(rightText);
	}

	public void setRightButtonText(int resId) {
		btn_right.setText(resId);
	}

	public Button getLeftButton() {
		return btn_left;
	}

	public Button getRighrButton() {
		return btn_right;
	}
}
