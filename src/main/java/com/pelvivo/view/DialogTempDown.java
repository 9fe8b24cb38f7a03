/*
 * Wraps an inflated layout in a dialog with a title and up to two buttons. Callers set texts
 * through the setters and attach their own click listeners through getLeftButton and
 * getRighrButton. onCreate runs when the dialog is first created, and it hides the title, and the
 * right button with its divider, if their text is still empty at that point. Texts must therefore
 * be set before the dialog is first shown.
 */
package com.pelvivo.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.smartech.R;

public class DialogTempDown extends Dialog {

    Context context;
    View view;
    RelativeLayout relative_area;
    TextView tv_title;
    Button btn_left, btn_right;
    View line_vertical;//这是那条竖线
    CheckBox left_Box, right_Box;
    float density;


    public DialogTempDown(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
        // Inflated without a parent so the views exist before the dialog does and the setters work
        // at once; setContentView attaches the tree in onCreate.
        view = LayoutInflater.from(context).inflate(R.layout.dialog_med_down, null);
        relative_area = view.findViewById(R.id.relative_area);
        tv_title =  view.findViewById(R.id.text_title);
        btn_left =  view.findViewById(R.id.btn_mydialog_left);
        btn_right =  view.findViewById(R.id.btn_mydialog_right);
        line_vertical = view.findViewById(R.id.line_vertical);
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taps outside the window do not dismiss the dialog.
        this.setCanceledOnTouchOutside(false);
        if (btn_right.getText() == null || btn_right.getText().equals("")) {
            btn_right.setVisibility(View.GONE);
            line_vertical.setVisibility(View.GONE);
        }
        tv_title.getPaint().setFakeBoldText(true);
        if (tv_title.getText().toString() == null || tv_title.getText().toString().equals("")) {
            tv_title.setVisibility(View.GONE);
        }
        setContentView(view);
    }

    public void setTitle(CharSequence title) {
        tv_title.setText(title);
    }

    public void setTitle(int resourceId) {
        tv_title.setText(resourceId);
    }

    /**
     * Packs the two check boxes as bits, left worth 1 and right worth 2: left only returns 1,
     * right only 2, both 3, neither 0.
     */
    public int getResultCheck() {
        if ((left_Box.isChecked()) && right_Box.isChecked()) {
            return 3;
        } else if ((left_Box.isChecked()) && !right_Box.isChecked()) {
            return 1;
        } else if ((!left_Box.isChecked()) && right_Box.isChecked()) {
            return 2;
        } else if ((!left_Box.isChecked()) && !right_Box.isChecked()) {
            return 0;
        }
        return 0;
    }

    public void setLeftButtonText(CharSequence text) {
        btn_left.setText(text);
    }

    public void setLeftButtonText(int resourceId) {
        btn_left.setText(resourceId);
    }

    public void setRightButtonText(CharSequence text) {
        btn_right.setText(text);
    }

    public void setRightButtonText(int resourceId) {
        btn_right.setText(resourceId);
    }

    public Button getLeftButton() {
        return btn_left;
    }

    public Button getRighrButton() {
        return btn_right;
    }
}
