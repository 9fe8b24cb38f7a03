/*
 * Shows an instruction dialog with a title, content text, two images and two buttons, and
 * stretches it to most of the screen height. The constructor inflates the layout, routes both
 * button clicks to this dialog and picks the images from the device manufacturer string. onCreate
 * hides an empty title and then sets the window height. The right button calls
 * MobileInfoUtils.jumpStartInterface and leaves the dialog open, while the left button stores a
 * flag in MySharedPreferences and dismisses. Texts should be set before the first show, since
 * onCreate checks the title only once.
 */
package com.pelvivo.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.smartech.R;
import com.pelvivo.utils.MobileInfoUtils;
import com.pelvivo.utils.MySharedPreferences;

/**
 * 使用说明dialog
 *
 */
public class InstructionManualfDialog extends Dialog implements View.OnClickListener {
    Context context;
    Button btn_left, btn_right;
    TextView tv_title, tv_content;
    View view, line_vertical;
    RelativeLayout relative_area;
    float density;
    ImageView imageView1,imageView2;

    public InstructionManualfDialog(Context context) {
        super(context, R.style.InstructionManualfDialog);
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_synopsis, null);
        imageView1 = (ImageView) view.findViewById(R.id.sysnopsis_img1);
        imageView2 = (ImageView) view.findViewById(R.id.sysnopsis_img2);
        tv_title = (TextView) view.findViewById(R.id.text_title);
        tv_content = (TextView) view.findViewById(R.id.text_content);
        btn_right = (Button) view.findViewById(R.id.btn_mydialog_right);
        btn_left = (Button) view.findViewById(R.id.btn_mydialog_left);
        // Both buttons share this dialog as their listener, so onClick tells them apart by view
        // id.
        btn_right.setOnClickListener(this);
        btn_left.setOnClickListener(this);
        //小米
        if (Build.MANUFACTURER.equals("Xiaomi")) {
            setImageView(R.drawable.set_xiaomi1, R.drawable.set_xiaomi1);
            //乐视
        } else if (Build.MANUFACTURER.equals("Letv") || Build.MANUFACTURER.equals("samsung")) {
            //华为
        } else if (Build.MANUFACTURER.equals("HUAWEI")) {
            setImageView(R.drawable.set_huawei2,R.drawable.set_huawei2);
            //vivo
        } else if (Build.MANUFACTURER.equals("vivo")) {
            //魅族
        } else if (Build.MANUFACTURER.equals("Meizu")) {
            setImageView(R.drawable.set_meizhu1,R.drawable.set_meizhu1);
            //oppo
        } else if (Build.MANUFACTURER.equals("OPPO")) {
        } else if (Build.MANUFACTURER.equals("ulong")) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        // An empty title is set to GONE here, and a title given later through setTitle will not
        // make it visible again.
        if (tv_title.getText().toString().equals("")) {
            tv_title.setVisibility(View.GONE);
        }
        setContentView(view);
        // The window height becomes 90% of the display height in pixels, so 2000 px gives 1800 px.
        // The width keeps the window's existing value.
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        lp.height = (int) (0.9 * screenHeight);
        dialogWindow.setAttributes(lp);
    }

    public void setImageView(int res1, int res2) {
        imageView1.setImageResource(res1);
        imageView2.setImageResource(res2);
    }

    /**
     * Overrides Dialog.setTitle, so the text goes to the layout's title view instead of the window
     * title.
     */
    public void setTitle(CharSequence titleText) {
        tv_title.setText(titleText);
    }

    public void setTitle(int resId) {
        tv_title.setText(resId);
    }

    public void setContent(CharSequence contentText) {
        tv_content.setText(contentText);
    }

    public void setContent(int resId) {
        tv_content.setText(resId);
    }

    public void setLeftButtonText(CharSequence leftText) {
        btn_left.setText(leftText);
    }

    public void setLeftButtonText(int resId) {
        btn_left.setText(resId);
    }

    public void setRightButtonText(CharSequence rightText) {
        btn_right.setText(rightText);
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

    @Override
    public void onClick(View v) {
        MySharedPreferences mySharedPreferences = MySharedPreferences.getInstance(context);
        switch (v.getId()) {
            case R.id.btn_mydialog_right:
                // The dialog is not dismissed on this branch.
                MobileInfoUtils.jumpStartInterface(context);
                break;
            case R.id.btn_mydialog_left://忽略
                // Stores true for the self-start flag and only then closes the dialog. This is the
                // only place in the dialog that writes the flag.
                mySharedPreferences.saveSelfstarting(true);
                dismiss();
                break;
        }
    }
}
