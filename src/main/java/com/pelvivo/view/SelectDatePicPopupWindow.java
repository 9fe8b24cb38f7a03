/*
 * Bottom popup holding one date picker and an OK button, built entirely in the constructor. The
 * picker starts at the given year, month and day and sends each change to onDateChangedListener.
 * The OK click goes to onClickListener, so the caller reads the chosen date from the change
 * callbacks.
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
import android.widget.PopupWindow;

import com.pelvivo.smartech.R;

public class SelectDatePicPopupWindow extends PopupWindow {

	public Button btn_ok;
	MyDatePick datePicker;
	public View mMenuView;

	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	public SelectDatePicPopupWindow(Context context, View.OnClickListener onClickListener, DatePicker.OnDateChangedListener onDateChangedListener, int year, int month, int dayOfMonth) {

		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popwindow_birthday_select, null);
		btn_ok = (Button) mMenuView.findViewById(R.id.btn_setting_selecttime_ok);

		datePicker = (MyDatePick) mMenuView.findViewById(R.id.date_pick);
		// Blocking descendant focus keeps the picker's inner edit fields from taking focus and
		// raising the keyboard.
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

		// 设置按钮监听
		btn_ok.setOnClickListener(onClickListener);
		// DatePicker months are zero-based, so a month of 0 means January.
		datePicker.init(year, month, dayOfMonth, onDateChangedListener);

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
