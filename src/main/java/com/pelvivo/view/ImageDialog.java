/*
 * Builds a modal dialog from one inflated layout holding an image, a content text and up to two
 * buttons. Callers fill it through the setters and reach the buttons through the getters. All of
 * this should happen before the first show(), because onCreate reads the texts only once to hide
 * an empty right button and to size the content area from the content length and the screen
 * density.
 */
package com.pelvivo.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.smartech.R;

public class ImageDialog extends Dialog {

	Context context;
	Button btn_left, btn_right;
	TextView tv_content;
	View view, line_vertical;
	RelativeLayout relative_area;
	float density;
	ImageView imageView;
	/**
	 * Inflates the layout and caches its child views and the display density, so every setter
	 * already works before the dialog is shown.
	 */
	public ImageDialog(Context context) {
		super(context, R.style.MyDialog);
		this.context = context;
		view = LayoutInflater.from(context).inflate(R.layout.dialog_image, null);
		relative_area = (RelativeLayout) view.findViewById(R.id.relative_area);
		imageView=(ImageView)view.findViewById(R.id.image_top);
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

		// An empty right button is hidden together with the vertical divider, which leaves a
		// single button.
		if (btn_right.getText() == null || btn_right.getText().equals("")) {
			btn_right.setVisibility(View.GONE);
			line_vertical.setVisibility(View.GONE);
		}
		int textLength;
		String country = context.getResources().getConfiguration().locale.getCountry();
		if (country.equals("CN")) {
			textLength = 25;
		} else {
			textLength = 36;
		}

		// The height in dp is 170 plus 30 for each full block of textLength characters, then
		// scaled by density. For example, 80 characters outside CN give 80 / 36 = 2 blocks, so 230
		// dp, which is 460 px at density 2.0.
		int contentBottomHeight = (int) (((180 - 10) + (tv_content.getText().toString().length() / textLength) * 30) * density);

		// The width is fixed at 250 dp and converted to pixels with the same density.
		RelativeLayout.LayoutParams paramsBottom = new RelativeLayout.LayoutParams((int) (250*density), contentBottomHeight);
		relative_area.setLayoutParams(paramsBottom);
		setContentView(view);
	}
	public void setImageView(int res){
		imageView.setImageResource(res);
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
