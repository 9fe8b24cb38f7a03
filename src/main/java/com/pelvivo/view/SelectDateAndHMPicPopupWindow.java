/*
 * Bottom popup for picking an hour and a minute, with two number pickers and an OK button. The
 * constructor does all the work: ranges, initial values, listeners and window settings. The caller
 * keeps the public btn_ok and mMenuView and decides when to show the popup. Both pickers report to
 * the same value listener, so that listener must tell them apart by the picker it receives.
 */
package com.pelvivo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.pelvivo.smartech.R;

public class SelectDateAndHMPicPopupWindow extends PopupWindow {

	public Button btn_ok;
	private MyNumPicker hours, mins;
	public View mMenuView;

	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	public SelectDateAndHMPicPopupWindow(Context context, View.OnClickListener itemsOnClick, DatePicker.OnDateChangedListener onDateChangedListener, NumberPicker.OnValueChangeListener onValueChangeListener, int orHour, int orMin) {

		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popwindow_date_hour_min_select, null);
		btn_ok = (Button) mMenuView.findViewById(R.id.btn_setting_selecttime_ok);
		hours=(MyNumPicker)mMenuView.findViewById(R.id.numberPicker_setting_hours);
		hours.setMaxValue(23);
		hours.setMinValue(0);
		hours.setFocusable(true);
		hours.setClickable(false);
		hours.setFocusableInTouchMode(true);
		// The range is set before the value, so orHour is checked against 0–23 rather than the
		// picker's default range.
		hours.setValue(orHour);

		//设置picker里的Edittext 无法聚焦 防止在代码中调用edittext.requestFocus() 导致弹出键盘
		hours.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mins=(MyNumPicker)mMenuView.findViewById(R.id.numberPicker_setting_mins);
		mins.setMaxValue(59);
		mins.setMinValue(0);
		mins.setFocusable(true);
		mins.setClickable(false);
		mins.setFocusableInTouchMode(true);
		// Same order as for hours: the range 0–59 is set first, then orMin.
		mins.setValue(orMin);
		mins.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// 设置按钮监听
		btn_ok.setOnClickListener(itemsOnClick);
		hours.setOnValueChangedListener(onValueChangeListener);
		mins.setOnValueChangedListener(onValueChangeListener);
		// 设置SelectPicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SelectPicPopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置SelectPicPopupWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置SelectPicPopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 设置SelectPicPopupWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		// 设置SelectPicPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);

	}

}
