/*
 * Number picker that sets the text colour of each EditText child to black as the child is added,
 * through every overridden addView form.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * 调整硬编码颜色
 *
 */
public class MyNumPicker extends NumberPicker {

    public MyNumPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyNumPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyNumPicker(Context context) {
        super(context);
    }


    /**
     * Each overload passes the child to updateView after the platform has added it.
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
        // Only the added view itself is tested, so an EditText nested inside another child keeps
        // its original colour.
        if (view instanceof EditText) {
            ((EditText) view).setTextColor(Color.BLACK);
        }
    }
}
