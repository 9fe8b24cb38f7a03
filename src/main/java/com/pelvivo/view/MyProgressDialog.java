/*
 * Shows a modal loading dialog: a spinning image with an optional caption below it. The
 * constructor inflates the layout and attaches a linearly interpolated rotate animation to the
 * image. The Dialog runs onCreate on the first show, and there it hides the caption if no text was
 * set, then installs the view. show refuses to open over a finishing or destroyed Activity, then
 * widens the window to 97% of the display. Call setContent before the first show, because the
 * caption is hidden or kept only at that point.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivo.smartech.R;

public class MyProgressDialog extends Dialog {
    private Window window = null;
    Context context;
    View view;
    ImageView imageView;
    TextView tv_content;
    Animation animation;

     Handler handler = new Handler();

    String str = "";

    /**
     * 提示
     */
    String contentString = "";



    /**
     * Modes for caculateSize. Both are negative, so neither can clash with a real pixel width
     * passed in as the mode.
     */
    public static final int Size_Mode_Default=-1;
    public static final int Size_Mode_Match_Window=-2;


    public void setContent(CharSequence charSequence) {
        tv_content.setText(charSequence);
    }

    /**
     * Takes a string resource id. Like the CharSequence form, it writes straight into the caption
     * view built in the constructor.
     */
    public void setContent(int id) {
        tv_content.setText(id);
    }

    public MyProgressDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
        imageView = view.findViewById(R.id.image_progress);
        tv_content = view.findViewById(R.id.tv_content);

        animation = AnimationUtils.loadAnimation(context, R.anim.progress_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        // Attaching the animation here makes it start when the image is first drawn, so the
        // spinner is already turning when the dialog opens.
        imageView.setAnimation(animation);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCanceledOnTouchOutside(false);
        //进度条下方的文字 可能是空的
        if(tv_content.getText()==null ||tv_content.getText().equals("")){
            // GONE takes the empty caption out of layout, so it leaves no blank space under the
            // spinner.
            tv_content.setVisibility(View.GONE);
        }else {
            contentString=tv_content.getText().toString();
        }


        setContentView(view);

    }


    @Override
    public void show() {
        if (context instanceof Activity) {
            Activity activity= (Activity) context;
            // Showing a dialog over an Activity that is going away can fail with a window error,
            // so the call is dropped silently.
            if (activity.isFinishing()||activity.isDestroyed()){
                return;
            }
            super.show();

            /**
             * 设置宽度为屏幕的就行:
             */
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            @SuppressWarnings("deprecation")
            Display display = windowManager.getDefaultDisplay();
            window = getWindow();
            // The width is set after super.show, once the window exists. For example, a 1080-pixel
            // display gives (int)(1080 × 0.97) = 1047.
            int w = caculateSize(Size_Mode_Default);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = w;
            window.setAttributes(lp);
        } else {
            // A non-Activity context skips the lifecycle check and keeps the width from the dialog
            // style.
            super.show();
        }
    }

    /**
     * 计算大小
     */
    private int caculateSize(int mode) {
        int width;


        @SuppressWarnings("deprecation")
        Display currDisplay = ((WindowManager) (context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        width = currDisplay.getWidth();

        // A mode equal to neither constant is taken as a width in pixels and returned unchanged;
        // -2 returns the full display width.
        switch (mode) {
            case Size_Mode_Default:
                width=(int)(width*0.97);
                break;
            case Size_Mode_Match_Window:
                width=width;
                break;
            default:
                width=mode;
        }
        return width;

    }

}
