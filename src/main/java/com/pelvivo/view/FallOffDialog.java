/*
 * Shows a dialog with a top image, a title, a body text and one or two buttons. Callers fill these
 * through the setters and wire the buttons via getLeftButton and getRighrButton. onCreate runs on
 * the first show: it hides the right button and its divider when that button has no text, and it
 * sizes the content panel from the body length. Content and button texts therefore need to be set
 * before the dialog is first shown.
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

public class FallOffDialog extends Dialog {

    Context context;
    View view;
    RelativeLayout relative_area;
    TextView tv_title, tv_content;
    Button btn_left, btn_right;
    View line_vertical;//这是那条竖线
    ImageView imageView;

    float density;

    public FallOffDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
        // Inflated without a parent; onCreate later replaces relative_area's layout params, so any
        // size the layout gives that panel is overridden.
        view = LayoutInflater.from(context).inflate(R.layout.dialog_falloff, null);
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
        this.setCanceledOnTouchOutside(false);
        if (btn_right.getText() == null || btn_right.getText().equals("")) {
            btn_right.setVisibility(View.GONE);
            line_vertical.setVisibility(View.GONE);
        }
        // A line is counted as 25 characters when the locale's country is CN and 36 otherwise; the
        // initial 25 is always reassigned below.
        int charsPerLine = 25;
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        if (country.equals("CN")){
            charsPerLine = 25;
        }else{
            charsPerLine = 36;
        }
        // Height is 170dp plus 30dp per full line, and integer division drops partial lines: 60
        // characters give 60 / 25 = 2 lines and 230dp under CN, but 60 / 36 = 1 line and 200dp
        // elsewhere. An empty body gives 170dp.
        int height = (int) ((tv_content.getText().toString().length() / charsPerLine * 30 + 170) * density);
        // Width is fixed at 250dp whatever the text length, so only the height adapts.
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
