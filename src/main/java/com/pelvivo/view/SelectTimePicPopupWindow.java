/*
 * A popup that slides up from the bottom, with two MyNumPicker wheels and an OK button. The short
 * constructor fixes the ranges at hours 0-23 and minutes 0-59. The long one takes each wheel's
 * value, maximum and minimum, so a caller can use it for other pairs, such as a temperature's
 * whole part and tenths. One value-change listener serves both wheels and tells them apart by id.
 * The OK button only calls the caller's click listener, so the caller keeps the chosen values
 * itself.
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
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.pelvivo.smartech.R;

/**
 * Bottom popup with two pickers: hour and minute, or the integer and tenths of a temperature.
 */
public class SelectTimePicPopupWindow extends PopupWindow {

	private Button btn_ok;
	private MyNumPicker hours, mins;
	private View mMenuView;

	/**
	 * 时间选择：小时 0-23，分钟 0-59
	 */
	public SelectTimePicPopupWindow(Context context, View.OnClickListener itemsOnClick, NumberPicker.OnValueChangeListener onValueChangeListener, int orHour, int orMin) {
		// The arguments go value, maximum, minimum for each wheel in turn. For example, (8, 30)
		// becomes hours 8 in 0-23 and minutes 30 in 0-59.
		this(context, itemsOnClick, onValueChangeListener, orHour, 23, 0, orMin, 59, 0);
	}

	/**
	 * 两个滚轮各自的当前值、最大值、最小值
	 */
	@SuppressLint("InflateParams")
	public SelectTimePicPopupWindow(Context context, View.OnClickListener itemsOnClick, NumberPicker.OnValueChangeListener onValueChangeListener, int orHour, int hourMax, int hourMin, int orMin, int minMax, int minMin) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popupwindow_select_time, null);
		btn_ok = (Button) mMenuView.findViewById(R.id.btn_setting_selecttime_ok);
		hours = (MyNumPicker) mMenuView.findViewById(R.id.numberPicker_setting_hours);
		hours.setMaxValue(hourMax);
		hours.setMinValue(hourMin);
		hours.setFocusable(true);
		hours.setClickable(false);
		hours.setFocusableInTouchMode(true);
		// The value is set after the maximum and minimum, so it is checked against the new range
		// rather than the picker's default one.
		hours.setValue(orHour);
		//设置picker里的Edittext 无法聚焦 防止在代码中调用edittext.requestFocus() 导致弹出键盘
		hours.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mins = (MyNumPicker) mMenuView.findViewById(R.id.numberPicker_setting_mins);
		mins.setMaxValue(minMax);
		mins.setMinValue(minMin);
		mins.setFocusable(true);
		mins.setClickable(false);
		mins.setFocusableInTouchMode(true);
		mins.setValue(orMin);
		mins.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// 设置按钮监听
		btn_ok.setOnClickListener(itemsOnClick);
		// 调用方按 picker.getId() 区分两个滚轮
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
