/*
 * Draws a gauge over five sixths of a circle, with the gap centred at the bottom: a thick
 * background arc, a thin inner base line, a coloured progress arc and tick marks labelled from a
 * list of numeric strings. onSizeChanged builds the background and base-line paths from the view
 * size and then rebuilds the progress path. setProgress rebuilds only the progress path, and
 * onDraw strokes the three paths and places the ticks on every draw. setTempValue and
 * setTempValueHua pick the progress colour and map a reading onto the scale, while changeToSHE and
 * changeToHUA swap between two fixed scales.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class ArcProgressBar extends View {

    private String TAG = "ArcProgressBar";
    private float baseLinePadding;//圆弧进度条距离圆弧底背景的距离
    private float scalWidth;//刻度线宽度
    private float scalTextSize;//刻度值字体大小
    private float width, height;
    private float radius;//小圆半径
    /**
     * This is 300 of 360 degrees; init turns the rest into gapDegree = 360 * (1 - 5/6) = 60, the
     * opening at the bottom.
     */
    private float arcPercent = 5f / 6f;//圆弧占整个圆的比例

    private int bgColor = Color.parseColor("#cccccc");
    private int progressColor = Color.parseColor("#cccccc");
    private int greenColor = Color.parseColor("#7bce3b");
    private int orangeColor = Color.parseColor("#ff912d");
    private int redColor = Color.parseColor("#ff0707");
    private int scalTextColor = Color.parseColor("#555555");

    private float progress, progressLineWidth;
    private Path progressPath = new Path();
    private float density;

    Paint paint = new Paint();//圆弧画笔
    Paint textPaint = new Paint();//刻度值画笔

    private float gapDegree;//两段圆弧之间的角度间距

    /**
     * Red threshold for the setTempValue methods; it starts at 0, so until setHightWainTemp is
     * called every non-negative reading is drawn red.
     */
    private float hightWainTemp = 0;
    private ArrayList<String> scaleValues = new ArrayList<>();
    private Path bgPath, baseLinePath;
    float x_bg_start, y_bg_start;


    /**
     * Takes a fraction of the 300-degree sweep, which starts at 90 + 60/2 = 120 degrees in
     * Android's clockwise-from-3-o'clock angles: 0.5 sweeps 150 degrees and ends at 270, the top.
     * Zero is nudged to a tiny positive value so arcTo always gets a non-zero sweep. The oval
     * comes from width and height, so before layout it is built on a zero size, and onSizeChanged
     * calls this again.
     */
    public void setProgress(float progress) {
        if (progress == 0) progress = 0.000000001f;
        this.progress = progress;
        progressPath.reset();
        progressPath.moveTo(x_bg_start, y_bg_start);
        RectF oval = new RectF(progressLineWidth / 2, progressLineWidth / 2, width - progressLineWidth / 2, height - progressLineWidth / 2);
        progressPath.arcTo(oval, 90 + gapDegree / 2, (360 - gapDegree) * progress, true);
        invalidate();
    }

    /**
     * Keeps the caller's list itself, so changeToHUA and changeToSHE later clear and refill that
     * same list. It only redraws: the progress arc keeps its fraction from the old scale until a
     * setTempValue method runs again.
     */
    public void setScaleValues(ArrayList<String> scaleValues) {
        this.scaleValues = scaleValues;
        invalidate();
    }

    /**
     * Eleven labels, 90 to 110 in steps of 2, the same count as the default 33 to 43, so ticks
     * stay 30 degrees apart.
     */
    public void changeToHUA() {
        scaleValues.clear();
        for (int i = 90; i <= 110; i += 2) {
            scaleValues.add(i + "");
        }
        setScaleValues(scaleValues);
    }

    public void setHightWainTemp(float hightWainTemp) {
        this.hightWainTemp = hightWainTemp;
    }


    public void changeToSHE() {
        scaleValues.clear();
        for (int i = 33; i <= 43; i++) {
            scaleValues.add(i + "");
        }
        setScaleValues(scaleValues);
    }

    /**
     * Checks run in order, so a threshold of 37 or lower wins over the green 34 to 37 band; above
     * 37 and under the threshold is orange, and the rest falls to green. The reading then maps
     * linearly between the first and last labels, unclamped: on 33 to 43, a reading of 38 gives
     * (38 - 33) / 10 = 0.5, while 30 gives -0.3 and the arc sweeps back past the start.
     */
    public void setTempValue(float tempValue) {

        if (tempValue >= hightWainTemp) {
            progressColor = redColor;
        } else if (34 <= tempValue && tempValue <= 37) {
            progressColor = greenColor;
        } else if (37 < tempValue && tempValue < hightWainTemp) {
            progressColor = orangeColor;
        } else if (tempValue >= hightWainTemp) {
            progressColor = redColor;
        } else {
            progressColor = greenColor;
        }

        // Labels must parse as floats; equal first and last values make the fraction infinite or
        // NaN.
        float minValue = Float.valueOf(scaleValues.get(0));
        float maxValue = Float.valueOf(scaleValues.get(scaleValues.size() - 1));
        setProgress((tempValue - minValue) / (maxValue - minValue));
    }

    /**
     * Same flow with a green band of 93.2 to 98.6; on the changeToHUA scale, 100 maps to (100 -
     * 90) / 20 = 0.5.
     */
    public void setTempValueHua(float tempValue) {
        if (tempValue >= hightWainTemp) {
            progressColor = redColor;
        } else if (93.2 <= tempValue && tempValue <= 98.6) {
            progressColor = greenColor;
        } else if (98.6 < tempValue && tempValue < hightWainTemp) {
            progressColor = orangeColor;
        } else if (tempValue >= hightWainTemp) {
            progressColor = redColor;
        } else {
            progressColor = greenColor;
        }

        float minValue = Float.valueOf(scaleValues.get(0));
        float maxValue = Float.valueOf(scaleValues.get(scaleValues.size() - 1));
        setProgress((tempValue - minValue) / (maxValue - minValue));
    }

    public float getProgress() {
        return progress;
    }

    public ArcProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArcProgressBar(Context context) {
        super(context);
        init();
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;
        for (int i = 33; i <= 43; i++) {
            scaleValues.add(i + "");
        }
        scalTextSize = 12f * density;
        bgPath = new Path();
        baseLinePath = new Path();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        // This is a 10dp stroke; every arc is drawn on an oval inset by half of it so the stroke
        // stays inside the view.
        progressLineWidth = dpToPx(10);
        paint.setStrokeWidth(progressLineWidth);
        gapDegree = 360 * (1 - arcPercent);
        baseLinePadding = 6f * density;
        scalWidth = 7f * density;
        textPaint.setTextSize(scalTextSize);
        textPaint.setColor(scalTextColor);
    }

    /**
     * Treats the arc as a circle of radius width/2 centred at (width/2, height/2), so the view is
     * expected to be square. (x1, y1) is the circle point 30 degrees left of straight down, the
     * gap's lower-left end. A point d nearer the centre is (x1 + a*d/r, y1 - b*d/r); d is half the
     * stroke for the arc start and stroke plus padding for the base line.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.e(TAG, " height:" + h);
        width = w;
        height = h;
        radius = width / 2;

        bgPath.reset();

        float a = radius * (float) Math.sin(degreeToRa(gapDegree / 2));
        float b = radius * (float) Math.cos(degreeToRa(gapDegree / 2));
        float c = radius;
        Log.e(TAG, " b:" + b);

        float x1 = radius - a;
        float y1 = (height / 2) + b;
        float x2 = x1 + a * (progressLineWidth / 2) / c;
        float y2 = y1 - b * (progressLineWidth / 2) / c;
        x_bg_start = x2;
        y_bg_start = y2;
        bgPath.moveTo(x2, y2);
        RectF oval = new RectF(progressLineWidth / 2, progressLineWidth / 2, width - progressLineWidth / 2, height - progressLineWidth / 2);
        bgPath.arcTo(oval, 90 + gapDegree / 2, 360 - gapDegree, true);

        baseLinePath.reset();

        float radius_base_start = progressLineWidth + baseLinePadding;
        float x3 = x1 + a * radius_base_start / c;
        float y3 = y1 - b * radius_base_start / c;
        baseLinePath.moveTo(x3, y3);

        Log.e(TAG, "x2:" + x3 + " y2:" + y3);

        RectF oval3 = new RectF(radius_base_start, radius_base_start, width - radius_base_start, height - radius_base_start);
        baseLinePath.arcTo(oval3, 90 + gapDegree / 2, 360 - gapDegree, true);

        setProgress(progress);
    }

    /**
     * The progress arc is drawn after the background so it covers it. Tick angles run from
     * straight down, clockwise through the left side: with eleven labels itemDegree is 300 / 10 =
     * 30, so ticks sit at 30, 60, ... 330, the two ends being the gap edges.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //背景圆弧
        paint.setColor(bgColor);
        paint.setStrokeWidth(progressLineWidth);
        canvas.drawPath(bgPath, paint);

        paint.setStrokeWidth(dpToPx(2));
        canvas.drawPath(baseLinePath, paint);

        paint.setColor(progressColor);
        paint.setStrokeWidth(progressLineWidth);
        canvas.drawPath(progressPath, paint);

        paint.setStrokeWidth(dpToPx(1));
        paint.setColor(bgColor);


        float itemDegree = 360f * arcPercent / (scaleValues.size() - 1);//每个刻度占的角度

        for (int i = 0; i < scaleValues.size(); i++) {
            float degree = gapDegree / 2 + i * itemDegree;
            Log.e(TAG, " degree:" + degree + " itemdegree:" + itemDegree + " gapDegree:" + gapDegree);
            float x, y, x1, y1, x2, y2;
            String scaleStr = scaleValues.get(i);
            int textHeight = getTextHeight(textPaint, scaleStr);
            int textWidth = getTextWidth(textPaint, scaleStr);


            // Reset on each pass because the upper-right branch switches the shared textPaint to
            // CENTER, which would otherwise carry over to later ticks.
            textPaint.setTextAlign(Paint.Align.LEFT);
            int textOffsetX = 0, textOffsetY = 0;

            // Each branch finds the circle point (d, e) for its quadrant, then steps toward the
            // centre by f to the base line for the tick start (x2, y2). It steps by g, 7dp
            // further, for the tick end (x1, y1), and by h, which is g plus half the text height
            // times 1.414, for the label anchor (x, y).
            if (degree > 0f && degree <= 90) {
                float a, b, c, d, e, f;
                a = radius * (float) Math.sin(degreeToRa(degree));
                b = radius * (float) Math.cos(degreeToRa(degree));
                c = radius;
                d = radius - a;
                e = (height / 2) + b;
                f = (progressLineWidth + baseLinePadding);
                float g = (progressLineWidth + baseLinePadding + scalWidth);
                float h = (float) (progressLineWidth + baseLinePadding + scalWidth + textHeight / 2f * 1.414);
                x = d + a * h / c;
                y = e - b * h / c;
                x1 = a * g / c + d;
                y1 = e - g * b / c;
                y2 = e - f * b / c;
                x2 = d + a * f / c;
            } else if (degree > 90 && degree <= 180) {
                textOffsetY = (int) (2 * density);
                // Only a tick at exactly 180, the top, is shifted by half its width to centre the
                // left-aligned label; with eleven labels that is the sixth tick.
                if ((int) degree == 180) {
                    Log.e(TAG, " 180 " + " 180");
                    textOffsetX = (int) (-textWidth / 2f);
                }
                degree = degree - 90;
                float a, b, c, d, e, f;
                a = radius * (float) Math.cos(degreeToRa(degree));
                b = radius * (float) Math.sin(degreeToRa(degree));
                c = radius;
                d = radius - a;
                e = (height / 2) - b;
                f = (progressLineWidth + baseLinePadding);
                float g = (progressLineWidth + baseLinePadding + scalWidth);
                x1 = a * g / c + d;
                float h = (float) (progressLineWidth + baseLinePadding + scalWidth + textHeight / 2f * 1.414);
                y = e + b * h / c;
                x = a * h / c + d;
                y2 = e + b * f / c;
                x2 = a * f / c + d;
                y1 = e + b * g / c;
            } else if (degree > 180 && degree <= 270) {
                if ((int) degree == 270) {
                    Log.e(TAG, " 270 270");
                    textOffsetY = 0;
                } else {
                    textOffsetY = (int) (2 * density);
                }
                degree = 270 - degree;
                // CENTER alignment plus a shift of half the text width ends the label at the
                // anchor, so on the right half labels extend toward the centre, as the full-width
                // shift with LEFT does in the last quadrant.
                textPaint.setTextAlign(Paint.Align.CENTER);
                float a, b, c, d, e, f;
                a = radius * (float) Math.cos(degreeToRa(degree));
                b = radius * (float) Math.sin(degreeToRa(degree));
                c = radius;
                d = radius + a;
                e = (height / 2) - b;
                f = (progressLineWidth + baseLinePadding);
                float g = (progressLineWidth + baseLinePadding + scalWidth);
                float h = (float) (progressLineWidth + baseLinePadding + scalWidth + textHeight / 2f * 1.414);
                textOffsetX = (int) (-textWidth / 2f);
                x = d - a * h / c;
                y = e + b * h / c;
                x1 = d - a * g / c;
                y2 = e + b * f / c;
                x2 = d - a * f / c;
                y1 = e + b * g / c;
            } else if (degree > 270 && degree <= 360) {
                degree = degree - 270;
                float a, b, c, d, e, f;
                a = radius * (float) Math.cos(degreeToRa(degree));
                b = radius * (float) Math.sin(degreeToRa(degree));
                c = radius;
                d = radius + a;
                e = (height / 2) + b;
                f = (progressLineWidth + baseLinePadding);
                float g = (progressLineWidth + baseLinePadding + scalWidth);
                float h = (float) (progressLineWidth + baseLinePadding + scalWidth + textHeight / 2f * 1.414);
                textOffsetX = (int) (-textWidth);
                x = d - a * h / c;
                y = e - b * h / c;
                x1 = d - a * g / c;
                y2 = e - b * f / c;
                x2 = d - a * f / c;
                y1 = e - b * g / c;
            } else {
                // Reached when the angle is outside (0, 360]; with one label itemDegree is 300 /
                // 0, which is infinite, and 0 times that is NaN, so every coordinate is zeroed.
                x1 = x2 = y1 = y2 = x = y = 0;
            }


            canvas.drawLine(x2, y2, x1, y1, paint);
            // The first and last ticks get no label; adding half the text height roughly centres
            // the text on the anchor.
            if (i != 0) {
                if (i != scaleValues.size() - 1) {
                    canvas.drawText(scaleStr, x + textOffsetX, textOffsetY + y + textHeight / 2f, textPaint);
                }
            }
        }
    }

    /**
     * Raises a positive result under one pixel to 1: at density 0.75, dpToPx(1) is 0.75 and
     * returns 1.
     */
    private float dpToPx(float dp) {
        float px = density * dp;
        if (dp > 0 && px > 0 && px < 1) {
            px = 1;
        }
        return px;
    }

    // 获取文字的高度
    private int getTextHeight(Paint p, String text) {
        Rect rect = new Rect();

        // The end index length - 1 leaves the last character out of the bounds; an empty label
        // would pass -1, which getTextBounds rejects.
        p.getTextBounds(text, 0, text.length() - 1, rect);
        return rect.height();
    }

    // 获取文字的宽度
    private int getTextWidth(Paint p, String text) {
        return (int) p.measureText(text);
    }

    private float degreeToRa(float degree) {
        return (float) (degree * Math.PI / 180f);
    }

}
