/*
 * Shows a modal dialog with an image, title, content text and one or two buttons, all taken from a
 * layout inflated in the constructor. Callers fill it through the setters and reach the buttons
 * through the getters, since no click handling is set here. The setters must run before the first
 * show, because onCreate runs at that point. onCreate hides the right button when it has no text
 * and sizes the content area from the content length at that moment.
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

public class WainTempDialog extends Dialog {
    View view;
    Context context;
    RelativeLayout relative_area;
    ImageView imageView;
    TextView tv_content;
    TextView tv_title;
    Button btn_left;
    Button btn_right;
    // 分隔的线
    View line_vertical;
    // 密度
    float density;

    public WainTempDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
        // Inflated with no parent and kept in a field; it becomes the dialog content only in
        // onCreate, after its area is resized.
        view = LayoutInflater.from(context).inflate(R.layout.dialog_temp, null);
        relative_area = (RelativeLayout) view.findViewById(R.id.relative_area);
        imageView = (ImageView) view.findViewById(R.id.image_top);
        tv_content = (TextView) view.findViewById(R.id.text_content);
        tv_title = (TextView) view.findViewById(R.id.text_title);

        btn_left = (Button) view.findViewById(R.id.btn_mydialog_left);
        btn_right = (Button) view.findViewById(R.id.btn_mydialog_right);

        line_vertical = view.findViewById(R.id.line_vertical);

        // Pixels per dp, used in onCreate to turn the 250 dp width and the computed dp height into
        // pixels.
        density =context. getResources().getDisplayMetrics().density;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the window do not close it.
        setCanceledOnTouchOutside(false);

        // With no right text the divider is hidden too, leaving only the left button.
        if (btn_right.getText() == null || btn_right.getText().equals("")) {
            btn_right.setVisibility(View.GONE);
            line_vertical.setVisibility(View.GONE);
        }

        // 根据content 的长度设置 dialog 高度
        //判断当前国家语言
        String country = context.getResources().getConfiguration().locale
                .getCountry();

        // Characters assumed per content line: 25 when the locale country is CN, otherwise 36.
        int limit;
        if (country .equals("CN")) {
            limit = 25;
        } else {
            limit = 36;
        }

        // Integer division counts whole extra lines. With 80 characters and limit 36 this gives 2,
        // so the height is (170 + 60) dp, or 690 px at density 3. Text under the limit keeps 170
        // dp.
        int lines = tv_content.getText().toString().length() / limit;
        int height = (int) ((170 + 30 * lines) * density);
        RelativeLayout.LayoutParams parames =new RelativeLayout.LayoutParams((int)(250*density),height);
        relative_area.setLayoutParams(parames);
        // Set after the resize so the area appears with its new size.
        setContentView(view);
    }

    public void setImageView(int resId){
        imageView.setImageResource(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        tv_title.setText(title);
    }

    @Override
    public void setTitle(int resId) {
        tv_title.setText(resId);
    }

    public void setContent(CharSequence lineText) {
        tv_content.setText(lineText);
    }

    public void setContent(int resId) {
        tv_content.setText(resId);
    }

    public void setLeftButtonText(CharSequence text) {
        btn_left.setText(text);
    }

    public void setLeftButtonText(int resId) {
        btn_left.setText(resId);
    }

    public void setRightButtonText(CharSequence text) {
        btn_right.setText(text);
    }

    public void setRightButtonText(int resId) {
        btn_right.setText(resId);
    }

    public Button getLeftButton() {
        return btn_left;
    }

    public Button getRighrButton() {
        return btn_right;
    }

}
