/*
 * Fills its whole area with a vertical gradient that fades from a solid colour at the bottom edge
 * to transparent at the top. The shader depends on the measured size, so onMeasure rebuilds it on
 * each pass and onDraw only paints one rectangle.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ScanLineView extends View {

    private float density;
    private float width;
    private float height;
    Paint paint;

    public ScanLineView(Context context) {
        super(context);
        init();
    }

    public ScanLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScanLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        density = getResources().getDisplayMetrics().density;
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#17b7b2"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int mode_width = MeasureSpec.getMode(widthMeasureSpec);
        int size_width = MeasureSpec.getSize(widthMeasureSpec);
        int mode_height = MeasureSpec.getMode(heightMeasureSpec);
        int size_height = MeasureSpec.getSize(heightMeasureSpec);
        // Only an exact size is taken from the parent. Any other mode, AT_MOST included, gives 250
        // dp, for example 750 pixels at density 3.
        if (mode_width == MeasureSpec.EXACTLY) {
            this.width = size_width;
        } else {
            this.width = (int) (250 * density);
        }
        if (mode_height == MeasureSpec.EXACTLY) {
            this.height = size_height;
        } else {
            this.height = (int) (250 * density);
        }
        setMeasuredDimension((int) width, (int) height);
        // The gradient runs along the vertical centre line from y = height up to y = 0. A null
        // positions array spreads the two colours evenly, and CLAMP extends the end colours beyond
        // that line.
        LinearGradient lg = new LinearGradient(width / 2, height,width/2, 0,
                new int[]{Color.parseColor("#17b7b2"), Color.TRANSPARENT},
                null,
                Shader.TileMode.CLAMP);
        paint.setShader(lg);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, width, height, paint);
    }
}
