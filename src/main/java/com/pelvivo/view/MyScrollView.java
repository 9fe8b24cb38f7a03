/*
 * A ScrollView subclass that also holds a caller-supplied OnScrollViewTouchEvent callback, set
 * through setTouchEvent. Its three constructors only pass through to ScrollView, so it can be
 * built in code or inflated from XML with or without a default style.
 */
package com.pelvivo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
    private OnScrollViewTouchEvent touchEvent;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTouchEvent(OnScrollViewTouchEvent touchEvent){
        this.touchEvent = touchEvent;
    }

    public interface OnScrollViewTouchEvent{
        public boolean onTouchEvent();
    }
}
