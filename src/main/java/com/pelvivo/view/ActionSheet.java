/*
 * Builds a full-width popup, as tall as its content, holding three buttons. The constructor
 * supplies the button labels, and all three buttons report to one click listener, so that listener
 * has to tell them apart itself. The popup takes focus and uses the AnimBottom animation style.
 * Showing and dismissing it is left to the caller.
 */
package com.pelvivo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.pelvivo.smartech.R;

public class ActionSheet extends PopupWindow
{

    @SuppressWarnings("deprecation")
    public ActionSheet(Context mContext, View.OnClickListener listener, String top,
                       String center, String down )
    {
        super(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the popup's size comes from the setWidth and setHeight
        // calls below rather than from the layout root.
        view = inflater.inflate(R.layout.popupwindow_photo, null);

        btn_top = (Button) view.findViewById(R.id.btn_top);
        btn_center = (Button) view.findViewById(R.id.btn_center);
        btn_down = (Button) view.findViewById(R.id.btn_down);
        btn_top.setText(top);
        btn_center.setText(center);
        btn_down.setText(down);

        // 设置按钮监听
        btn_top.setOnClickListener(listener);
        btn_center.setOnClickListener(listener);
        btn_down.setOnClickListener(listener);

        // 设置弹出窗体的View
        this.setContentView(view);
        // 设置弹出窗体的宽
        this.setWidth(WindowManager.LayoutParams.FILL_PARENT);
        // 设置弹出窗体的高
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimBottom);
    }

    View view;
    Button btn_top, btn_center, btn_down;
}
