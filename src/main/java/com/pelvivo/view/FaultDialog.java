/*
 * Builds a dialog from its own layout: a top image, a title, body text and one or two buttons,
 * whose listeners the caller attaches through getLeftButton and getRighrButton. Everything is
 * inflated in the constructor, so the setters work before the dialog is shown. onCreate runs on
 * the first show; it hides a right button without text, together with its divider, and sizes the
 * panel from the body text. Text changes made later do not resize the panel.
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

import java.util.Locale;

public class FaultDialog extends Dialog {
    Context context;
    View view;
    RelativeLayout relative_area;
    TextView tv_title, tv_content;
    Button btn_left, btn_right;
    View line_vertical;//这是那条竖线
    ImageView imageView;

    float density;

    public FaultDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.activity_fault_dialog, null);
        relative_area = (RelativeLayout) view.findViewById(R.id.relative_area);
        imageView = (ImageView) view.findViewById(R.id.image_top);
        tv_content = (TextView) view.findViewById(R.id.text_content);
        tv_title = (TextView) view.findViewById(R.id.text_title);
        btn_left = (Button) view.findViewById(R.id.btn_mydialog_left);
        btn_right = (Button) view.findViewById(R.id.btn_mydialog_right);
        line_vertical = view.findViewById(R.id.line_vertical);
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taps outside the panel do not dismiss the dialog.
        this.setCanceledOnTouchOutside(false);
        if (btn_right.getText() == null || btn_right.getText().equals("")) {
            btn_right.setVisibility(View.GONE);
            line_vertical.setVisibility(View.GONE);
        }
        // A line holds 25 characters when the locale's country is CN and 36 otherwise; the
        // starting 25 is always overwritten.
        int charsPerLine = 25;
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        if (country.equals("CN")){
            charsPerLine = 25;
        }else{
            charsPerLine = 36;
        }
        // Height is 170dp plus 30dp per full line, using integer division: 100 characters give 100
        // / 25 = 4 lines and 290dp under CN, or 100 / 36 = 2 lines and 230dp elsewhere.
        int height = (int) ((tv_content.getText().toString().length() / charsPerLine * 30 + 170) * density);
        // Width is fixed at 250dp, converted with the density read in the constructor; the panel's
        // layout params are replaced outright.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (250 * density), height);
        relative_area.setLayoutParams(params);
        setContentView(view);
    }

    public void setImageView(int resId) {
        imageView.setImageResource(resId);
    }

    public void setTitle(CharSequence title) {
        tv_title.setText(title);
    }

    public void setTitle(int resourceId) {
        tv_title.setText(resourceId);
    }

    public void setContent(CharSequence title) {
        tv_content.setText(title);
    }

    public void setContent(int resourceId) {
        tv_content.setText(resourceId);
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
