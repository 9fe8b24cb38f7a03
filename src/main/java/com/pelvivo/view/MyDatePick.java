/*
 * Date picker that turns the text of each EditText child black as that child is added.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

public class MyDatePick extends DatePicker {
	public MyDatePick(Context context) {
		super(context);
	}
	public MyDatePick(Context context, AttributeSet attrs)
	{
		super(context,attrs);
	}
	public MyDatePick(Context context, AttributeSet attrs, int defStyle)
	{
		super(context,attrs,defStyle);
	}
	/**
	 * Each of the three overridden addView forms calls updateView once the platform has added the
	 * child.
	 */
	@Override
	public void addView(View child) {
		super.addView(child);
		updateView(child);
	}

	@Override
	public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		updateView(child);
	}

	@Override
	public void addView(View child, android.view.ViewGroup.LayoutParams params) {
		super.addView(child, params);
		updateView(child);
	}

	/**
	 * 将输入框的文字颜色设为黑色
	 */
	public void updateView(View view) {
		// Only the added view itself is tested, so an EditText nested deeper inside a child keeps
		// its colour.
		if (view instanceof EditText) {
			Log.e("tag", "字体:");
			((EditText) view).setTextColor(Color.BLACK);
		}
	}
}
