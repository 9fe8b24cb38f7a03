/*
 * Draws a 1 dp horizontal line through the middle of the view and lets the user drag the view
 * vertically inside a RelativeLayout parent, turning its position into a progress fraction.
 * setHeightAndLeftWidth must be called first, because setProgress, onSizeChanged and the drag
 * bounds all read totalHeight, scaleHeight and leftWidth. Dragging moves the view with layout()
 * and reports progress to the OnDragListener on each accepted move and once on release. Both
 * placement paths cast the layout params to RelativeLayout.LayoutParams.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.uuzuche.lib_zxing.DisplayUtil;

public class NeedleView extends View {

    private boolean enableMove = true;
    private Path linepath = new Path();
    float downY = -1;
    /**
     * Top edge of the view within the parent. It is set to totalHeight − bottomMargin − height
     * after each placement and moved by each accepted drag step.
     */
    float lastTopMargin;
    int height;
    int width;
    /**
     * Set when a press lands left of leftWidth. Only then do moves drag the view and a release
     * report it.
     */
    boolean isInNeedle;
    private float density;

    private Paint paint;
    private int scaleHeight;
    private int totalHeight;
    private int leftWidth;
    private double orignalCenterY;
    private double progress;
    private OnDragListener dragListener;

    public interface OnDragListener {
        void onDragEnded(double progress);

        void onDraging(double progress);
    }

    public NeedleView(Context context) {
        super(context);
        init();
    }

    public NeedleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NeedleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    private void init() {
        int color = Color.parseColor("#17B7B2");
        density = getResources().getDisplayMetrics().density;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(1 * density);
    }

    public void setHeightAndLeftWidth(int totalHeight, int scaleHeight, int leftWidth) {
        this.totalHeight = totalHeight;
        this.scaleHeight = scaleHeight;
        this.leftWidth = leftWidth;
    }

    public void setProgress(double progress) {

        this.progress = progress;
        orignalCenterY = totalHeight * progress;
        orignalCenterY += DisplayUtil.dip2px(getContext(), 10);

        int base = (int) (totalHeight * 0.5) + DisplayUtil.dip2px(getContext(), 10);
        double part = totalHeight * (progress - 0.5);

        // With totalHeight 1000, progress 0.7 and dip2px(10) = 20, base 520 plus part 200 gives a
        // centre of 720.
        orignalCenterY = (float) (base + part);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        // The 45 dp term shifts the margin as progress moves away from 0.5. With dip2px(45) = 90
        // and progress 0.7, the margin is 720 − 18 = 702.
        int bottomMargin = (int) ((int) orignalCenterY - (progress - 0.5) // 缩放比例差
                * DisplayUtil.dip2px(getContext(), 45));
        lp.bottomMargin = bottomMargin;
        setLayoutParams(lp);
        lastTopMargin = totalHeight - lp.bottomMargin - height;



    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Even with moving turned off, each event is consumed, so none reach the views behind.
        if (!enableMove) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                Log.e("", " downY:" + downY);
                if (event.getX() < leftWidth) {
                    isInNeedle = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (!isInNeedle) return true;
                float moveY = event.getY();

                float downLength = (moveY - downY);

                // lastTopMargin is the view's top; topMargin is where its centre line goes.
                float topMargin = lastTopMargin + height / 2f + downLength;
                float newTop = (int) (topMargin - height / 2f);
                // A step is taken only if the new top lies strictly between totalHeight −
                // scaleHeight − height/2 and totalHeight − height/2. For heights 1000, 800 and 40
                // that range is 180 to 980. Otherwise the view and progress stay where they are.
                if (newTop > totalHeight - scaleHeight - height / 2f && newTop < totalHeight - height / 2f) {
                    lastTopMargin = newTop;
                    layout(0, (int) lastTopMargin, width, (int) lastTopMargin + height);
                    // Progress counts up from the parent's bottom: a centre at 600 with
                    // totalHeight 1000 and scaleHeight 800 gives 400 / 800 = 0.5.
                    progress = (totalHeight - topMargin) / scaleHeight;
                    if (dragListener != null) {
                        dragListener.onDraging(progress);
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                if (isInNeedle) {
                    if (dragListener != null) {
                        dragListener.onDragEnded(progress);
                    }
                }
                isInNeedle = false;
                break;
        }

        // Returning true for every action keeps the later move and up events coming to this view.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.height = h;
        this.width = w;
        linepath.reset();
        linepath.moveTo(0, this.height / 2f);
        linepath.lineTo(this.width, this.height / 2f);
        linepath.close();

        orignalCenterY = scaleHeight * progress;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        // This placement uses scaleHeight rather than totalHeight. With scaleHeight 800, progress
        // 0.5 and height 40, bottomMargin is 380; with totalHeight 1000 the top is then 580.
        layoutParams.bottomMargin = (int) (orignalCenterY - this.height / 2f);
        setLayoutParams(layoutParams);
        lastTopMargin = totalHeight - layoutParams.bottomMargin - height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(linepath, paint);
    }

    public void setDragListener(OnDragListener dragListener) {
        this.dragListener = dragListener;
    }
}
