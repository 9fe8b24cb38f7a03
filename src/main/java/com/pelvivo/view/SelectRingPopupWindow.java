/*
 * Bottom popup for choosing one entry with a number picker and an OK button. The label constructor
 * uses its own ring layout and view ids. The numeric-range constructor inflates the alarm-times
 * layout with that layout's ids, so the two forms can look different. Both set the range before
 * the value, block the picker's inner edit field from focus, and hand the OK click and value
 * changes to caller listeners.
 */
package com.pelvivo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.pelvivo.smartech.R;

public class SelectRingPopupWindow extends PopupWindow {
	private Button btn_ok;
	private MyNumPicker times;
	private View mMenuView;
	private String[] displayedValues;

	/**
	 * displayValues supplies the rows, and orTime is the index of the row selected at start.
	 */
	@SuppressLint("InflateParams")
	public SelectRingPopupWindow(Context context, View.OnClickListener itemsOnClick, NumberPicker.OnValueChangeListener onValueChangeListener, int orTime, String[] displayValues){
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popupwindow_select_ring, null);
		this.displayedValues = displayValues;
		btn_ok = (Button) mMenuView.findViewById(R.id.btn_setting_selectring_ok);
		times = (MyNumPicker) mMenuView.findViewById(R.id.numberPicker_setting_ring);
		// The top index is length − 1, so five labels allow 0–4. An empty array would make the
		// maximum −1, which NumberPicker does not accept.
		if (displayValues.length == 2) {
			times.setMaxValue(1);
		} else {
			times.setMaxValue(displayValues.length - 1);
		}
		times.setMinValue(0);
		// The labels must cover every index from 0 up to the maximum set above.
		times.setDisplayedValues(displayValues);
		times.setFocusable(true);
		times.setClickable(false);
		times.setFocusableInTouchMode(true);
		Log.i("tag", "currentrvalue" + orTime);
		// Applied after the labels and range, so the starting index lands on an existing row.
		times.setValue(orTime);
		//设置picker里的Edittext 无法聚焦 防止在代码中调用edittext.requestFocus() 导致弹出键盘
		times.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// 设置按钮监听
		btn_ok.setOnClickListener(itemsOnClick);
		times.setOnValueChangedListener(onValueChangeListener);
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

	/**
	 * Numeric form: the picker counts from min to max with no labels, starting at orTime.
	 */
	@SuppressLint("InflateParams")
	public SelectRingPopupWindow(Context context, View.OnClickListener itemsOnClick, NumberPicker.OnValueChangeListener onValueChangeListener, int orTime, int max, int min){
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The ids looked up here belong to the alarm-times layout, not the ring layout used by the
		// label constructor.
		mMenuView = inflater.inflate(R.layout.popupwindow_select_alarm_times, null);
		btn_ok = (Button) mMenuView.findViewById(R.id.btn_setting_selectalarmtimes_ok);
		times = (MyNumPicker) mMenuView.findViewById(R.id.numberPicker_setting_times);
		times.setMaxValue(max);
		times.setMinValue(min);
		times.setFocusable(true);
		times.setClickable(false);
		times.setFocusableInTouchMode(true);
		// Set after both limits, so orTime is kept within min..max.
		times.setValue(orTime);
		//设置picker里的Edittext 无法聚焦 防止在代码中调用edittext.requestFocus() 导致弹出键盘
		times.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// 设置按钮监听
		btn_ok.setOnClickListener(itemsOnClick);
		times.setOnValueChangedListener(onValueChangeListener);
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
