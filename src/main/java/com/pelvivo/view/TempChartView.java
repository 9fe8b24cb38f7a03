/*
 * Draws a horizontally scrollable temperature chart from samples taken every 3 minutes. It fills
 * the area between the top edge and the curve, labels each hour's highest value, draws 24 hourly
 * grid columns with hour labels and per-hour medicine or cooling icons, and shows a tooltip for a
 * tapped point. Callers supply data through setTempValues, setImageStatus, setHightWainTemp and
 * changeSHE or changeHUA, and call setWidth before the view is attached so onAttachedToWindow can
 * widen the layout to scrollWidth. onDraw walks tempValues once, building one path and one
 * itemMaxObjects bucket per hour, then draws the overlays. onTouchEvent sets Clickindex, which
 * onDraw reads for the tooltip.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvivo.smartech.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 体温折线图
 *
 */
public class TempChartView extends View {
    private String TAG = TempChartView.class.getSimpleName();
    // 文字画笔属性
    private Paint paint;
    // 直线画笔属性
    private Paint linePaint;
    // 轴文字尺寸
    private float yLabelTextSize;
    // 线条粗细
    private int polylineWidth;
    // 底部坐标文字距离边缘的距离
    private float marginBottom;
    // 顶部空白高度
    private float marginTop;
    // 左侧坐标区域的宽度
    private float yLabelWidth;
    // 屏幕密度
    private float density;
    // 可见区域宽度
    private int width;
    private int height;

    //每隔3分钟一个点，一个小时20个点，一天24个小时，那么一天应该有 24*20 个点
    private int timeInterval = 3; //每个点的时间间隔
    /**
     * Integer arithmetic gives 60 / 3 = 20 points per hour, so this is 120 and totalItemCount is
     * 480; setWidth divides the visible width by this count.
     */
    private int fullItemCount = 60 / timeInterval * 6; //一屏显示6个小时的点
    private int totalItemCount = 60 / timeInterval * 24; //当前一共有24个小时的数据点


    /**
     * Called from onSizeChanged, and only when yScaleTextList is non-empty.
     */
    private SizeListener sizeListener;
    // y轴每一项高度
    private float itemHeight;
    // 点与点之间的距离
    private float itemWidth;
    // 辅助线的虚线效果
    private DashPathEffect effectHorizon;
    /**
     * Also colours the hourly maximum labels and the tapped-point guide line.
     */
    private int linecolor = Color.parseColor("#17B7B2");
    private int textColor = Color.parseColor("#a3a3a3");
    private int greenColor = Color.parseColor("#17B7B2");
    private int orangeColor = Color.parseColor("#ff912d");
    private int redColor = Color.parseColor("#ff0707");
    /**
     * White, used to fill the chart path and to draw the tooltip text.
     */
    private int baide = Color.parseColor("#ffffff");
    /**
     * Only the size of this list is used here, to derive itemHeight.
     */
    private List<String> yScaleTextList;
    // 一屏显示的小时列数
    private int itemNum = 6;

    /**
     * Set by setWidth and applied as the layout width when the view is attached.
     */
    private int scrollWidth;
    /**
     * Threshold for the red colour branch in onDraw; set together with the unit flag through
     * setHightWainTemp.
     */
    private float hightWainTemp = 0f;
    /**
     * True picks the Celsius colour bounds (32 and 37) and the 32 cut-off; false picks the
     * Fahrenheit ones (93.2, 98.6 and 88).
     */
    private boolean b_hua_she_flag = true;//画摄氏度
    /**
     * One value per 3-minute slot, where index i is drawn at x = yLabelWidth + i * itemWidth and a
     * value of 0 marks a missing sample that opens a gap.
     */
    private ArrayList<Float> tempValues = new ArrayList<>();
    /**
     * Per-hour flags; icons are drawn only when both lists hold exactly 24 entries.
     */
    ArrayList<Boolean> medicineBooleans = new ArrayList<>();
    ArrayList<Boolean> tempdownBooleans = new ArrayList<>();

    /**
     * Keeps the given list references rather than copies and redraws.
     */
    public void setImageStatus(ArrayList<Boolean> medicineBooleans, ArrayList<Boolean> tempdownBooleans) {
        this.medicineBooleans = medicineBooleans;
        this.tempdownBooleans = tempdownBooleans;
        invalidate();
    }

    public void setWidth(int w) {
        Log.e(TAG, " w:" + w);
        this.width = w;
        // Point spacing fits 6 hours (120 points) into the visible width. The full 24 hours (480
        // points) sets scrollWidth, which is the scrollable width.
        itemWidth = (width - yLabelWidth) / fullItemCount;
        // yLabelWidth is 0 after init, so a width of 1080 gives itemWidth 1080 / 120 = 9 and
        // scrollWidth 9 * 480 = 4320.
        scrollWidth = (int) (yLabelWidth + itemWidth * totalItemCount);
    }

    /**
     * When true, hour labels are drawn as bare numbers 20dp from the top instead of "HH:00" at the
     * bottom.
     */
    boolean numMode = false; //整数显示模式

    public void setNumMode(boolean isNum) {
        numMode = isNum;
    }

    /**
     * Number of hour columns across the visible width; onDraw divides the width by it to get each
     * column's spaceWidth.
     */
    public void setItemNum(int itemNum) {
        this.itemNum = itemNum;
    }

    /**
     * Recomputes itemHeight from the current height; an empty list leaves itemHeight unchanged.
     */
    public void setyScaleTextList(List<String> yScaleTextList) {
        this.yScaleTextList = yScaleTextList;
        if (yScaleTextList.size() > 0) {
            itemHeight = (height - marginBottom - marginTop) / yScaleTextList.size();
        }
    }

    public TempChartView(Context context) {
        super(context);
        init();
    }

    public TempChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TempChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 初始化全局变量
     */
    private void init() {
        // Converts dp to pixels; every size set below is multiplied by it.
        density = getResources().getDisplayMetrics().density;
        // Dash pattern of 10 on and 10 off with phase 1, shared by the grid lines.
        effectHorizon = new DashPathEffect(new float[]{10f, 10f, 10f, 10f}, 1);
        paint = new Paint();
        paint.setAntiAlias(true);

        polylineWidth = (int) (4 * density);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        //线的宽度
        linePaint.setStrokeWidth(polylineWidth);
        // Both margins and the label width are zero, so the chart starts at x 0.
        marginBottom = 0 * density;
        yLabelWidth = 0 * density;
        //y轴坐标的文字大小
        yLabelTextSize = 12 * density;
        // Default labels 32 to 42, eleven entries, the same as changeSHE produces.
        yScaleTextList = new ArrayList<>();
        for (int i = 32; i <= 42; i++) {
            yScaleTextList.add("" + i);
        }
        //上侧空白高度
        marginTop = 40 * density;
        // Stroke paint for the dashed guide line at the tapped point.
        effctPaint = new Paint();
        effctPaint.setAntiAlias(true);
        effctPaint.setColor(linecolor);
        effctPaint.setStrokeWidth(2 * density);
        //空心
        effctPaint.setStyle(Paint.Style.STROKE);
    }


    public void setSizeListener(SizeListener sizeListener) {
        this.sizeListener = sizeListener;

    }

    /**
     * 大小改变时调用，重新计算y轴每一项高度并通知监听者
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.e(TAG, "onSizeChanged" + " w:" + w + " h:" + h);
        this.height = h;

        // Splits the height below marginTop into label count + 1 rows. For example, with height
        // 1200 and density 3, marginTop is 120, so (1200 - 120) / 12 = 90, and the listener
        // receives scale height 90 * 10 = 900.
        if (yScaleTextList.size() > 0) {
            itemHeight = (height - marginBottom - marginTop) / (yScaleTextList.size() + 1);

            if (sizeListener != null) {
                sizeListener.onHeightChanged(this.height, (int) (itemHeight * (yScaleTextList.size() - 1)), (int) yLabelWidth);
            }
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.e(TAG, "onAttachedToWindow ");
        // This assumes the parent is a LinearLayout; any other parent type throws
        // ClassCastException. scrollWidth is only set after setWidth has been called.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        // Applies the full 24-hour width so the parent can scroll across it.
        params.width = scrollWidth;
        setLayoutParams(params);
    }

    /**
     * Receives the view height, the Y-scale height and the label area width after each size
     * change.
     */
    public interface SizeListener {
        /**
         * @param newHeight   view 新高度
         * @param scaleHeight Y轴刻度高度
         * @param labelWidth  左侧坐标区域宽度
         */
        void onHeightChanged(int newHeight, int scaleHeight, int labelWidth);
    }

    //---------------------------------------------------------------------------------
    float downX = -1;
    float downY = -1;
    float upX = -1;
    float upY = -1;
    /**
     * Index into tempValues of the tapped point, or -1 for none; written by onTouchEvent and
     * setTempValues and read by onDraw.
     */
    int Clickindex = -1;//-1表示未选中

    /**
     * Returns true for every event so the view keeps receiving the gesture; only ACTION_UP changes
     * the selection.
     */
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                upX = event.getX();
                upY = event.getY();

                if (upX < yLabelWidth) {
                    return true;
                }

                // Rounds to the nearest point. With itemWidth 9, upX 40 gives 40 / 9 = 4 with
                // remainder 4, which is below 4.5, so index 4; upX 41 leaves remainder 5, so the
                // index becomes 5.
                Clickindex = (int) ((upX - yLabelWidth) / itemWidth);
                //超过两点间距的一半时取下一个点
                if (!((int) ((upX - yLabelWidth) % itemWidth) < (itemWidth / 2))) {
                    Clickindex++;
                }

                //超出数据范围或点击点为0度，那么不显示
                if (Clickindex >= tempValues.size()) {
                    Clickindex = -1;
                } else if (tempValues.get(Clickindex) == 0) {
                    Clickindex = -1;
                }
                // Redraws so the tooltip appears at the new point or disappears.
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
        }
        Log.e(TAG, " click index:" + Clickindex);
        return true;
    }

    // ----------------------------------------------------------------

    private DashPathEffect effectVertical = new DashPathEffect(new float[]{8, 4, 8, 4}, 1);
    private Paint effctPaint;
    /**
     * Reused on every draw and reset before each use.
     */
    private Path effectLinePath = new Path();
    private Path textBgPath = new Path();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 设置paint字体颜色
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        linePaint.setStrokeWidth(polylineWidth);
        // 设置文字大小
        paint.setTextSize(yLabelTextSize);
        // 每小时一列的宽度
        float spaceWidth = (width - yLabelWidth) / itemNum;
        // 绘制折线
        Path path = new Path();

        // Rebuilt from scratch on each draw by the point loop below.
        itemMaxObjects.clear();
        // height / 12 is integer division, so a height of 1205 gives rows of 100. The first row
        // serves as top margin, which places scaleTopTemp one row below the top edge.
        float rowHeight = height / 12;
        float rowMargin = rowHeight;
        // These track the last point drawn before a run of zeros, so a short gap can be bridged by
        // a straight segment.
        boolean inGap = false;
        int lastValidIndex = 0;
        float lastValidX = 0;
        float lastValidY = 0;
        float hourIndex = 0;
        float hourMax = 0;
        // Each pass handles the segment from point i - 1 to point i, so fewer than two values draw
        // nothing and leave itemMaxObjects empty.
        for (int i = 1; i < tempValues.size(); i++) {
            float beforePointX = yLabelWidth + (i - 1) * itemWidth;
            // Maps a temperature to y with scaleTopTemp as the top of scale and tempPerRow degrees
            // per grid row of height/12. For example in Celsius with height 1200: 42 gives 100, and
            // 37 gives (5/1)*100+100 = 600.
            float beforePointY = ((scaleTopTemp - tempValues.get(i - 1)) / tempPerRow) * rowHeight + rowMargin;
            // lastValidIndex stores i, one past the valid point, and the gap length is later
            // measured from it.
            if (tempValues.get(i - 1) > 0) {
                //记录断开前最后一个有值的点
                if (!inGap) {
                    lastValidIndex = i;
                    lastValidX = beforePointX;
                    lastValidY = beforePointY;
                }
            } else {
                //遇到0值，数据断开
                inGap = true;
            }
            float pointX = yLabelWidth + i * itemWidth;
            float pointY = ((scaleTopTemp - tempValues.get(i)) / tempPerRow) * rowHeight + rowMargin;
            // Example with threshold 38: 38.2 takes the first branch and is red, 37.5 is orange,
            // 36 is green, and 30 falls through to the final green branch.
            if (b_hua_she_flag) {
                if (tempValues.get(i) >= hightWainTemp) {
                    linePaint.setColor(redColor);
                } else if (tempValues.get(i) >= 32 && tempValues.get(i) <= 37) {
                    linePaint.setColor(greenColor);
                } else if (tempValues.get(i) > 37 && tempValues.get(i) < hightWainTemp) {
                    linePaint.setColor(orangeColor);
                } else if (tempValues.get(i) >= hightWainTemp) {
                    linePaint.setColor(redColor);
                } else {
                    linePaint.setColor(greenColor);
                }
                //摄氏度低于量程的点画到可见区域之外
                if (tempValues.get(i) > 0 && tempValues.get(i) < 32) {
                    pointY = height - marginBottom + 100;
                }
            } else {
                if (tempValues.get(i) >= hightWainTemp) {
                    linePaint.setColor(redColor);
                } else if (tempValues.get(i) >= 93.2 && tempValues.get(i) <= 98.6) {
                    linePaint.setColor(greenColor);
                } else if (tempValues.get(i) > 98.6 && tempValues.get(i) < hightWainTemp) {
                    linePaint.setColor(orangeColor);
                } else if (tempValues.get(i) >= hightWainTemp) {
                    linePaint.setColor(redColor);
                } else {
                    linePaint.setColor(greenColor);
                }
                // Fahrenheit counterpart, with 88 as the cut-off below which points drop out of
                // view.
                if (tempValues.get(i) > 0 && tempValues.get(i) < 88) {
                    pointY = height - marginBottom + 100;
                }
            }


            boolean isHeng = false;
            // Example: values valid through index 9, zeros at 10 to 12, valid at 13. The pass for
            // 10 records point 9's position with lastValidIndex 10, and 13 - 10 = 3 is not over 6,
            // so a segment runs from point 9 straight to point 13.
            if (inGap && tempValues.get(i) > 0) {
                if (i - lastValidIndex > 6) {//断开超过6个点时不补连
                    isHeng = false;
                    lastValidIndex = i;
                    inGap = false;
                    lastValidX = pointX;
                    lastValidY = beforePointY;
                } else {
                    //从断开前的最后一个点连过来
                    isHeng = true;
                    lastValidIndex = i;
                    inGap = false;
                    beforePointX = lastValidX;
                    beforePointY = lastValidY;
                    lastValidX = pointX;
                }
            }


            //第一个点
            if (i == 1) {
                // The path starts at the top edge, since height / 1000 is integer division (0
                // below 1000 pixels, 1 up to 1999). After closing, the filled shape is the region
                // between the top edge and the curve.
                path.moveTo(yLabelWidth + 0, height / 1000);
                path.lineTo(beforePointX, beforePointY);
                path.lineTo(pointX, pointY);

            } else {
                //最后一个点
                if (i == (tempValues.size() - 1)) {
                    if (isHeng) {
                        path.lineTo(beforePointX, beforePointY);
                    } else {
                        path.lineTo(pointX, pointY);
                    }
                    //画底部
                    path.lineTo(pointX + 100, height / 1000);
                    path.close();

                } else {
                    //中间的点
                    if (isHeng) {
                        path.lineTo(beforePointX, beforePointY);
                        path.lineTo(pointX, pointY);
                    } else {
                        path.lineTo(pointX, pointY);
                    }
                }
            }


            //每20个点为一个小时，开始下一个小时的统计
            if ((i % 20) == 0) {
                hourIndex++;
                hourMax = 0;
            }

            ItemMaxObject itemMaxObject;
            // The bucket index hourIndex grows only on hour boundaries. A new bucket is added the
            // first time a point lands in an hour.
            if (itemMaxObjects.size() <= hourIndex) {
                itemMaxObject = new ItemMaxObject();
                itemMaxObjects.add(itemMaxObject);
            } else {
                // Later points of the same hour update the newest bucket.
                itemMaxObject = itemMaxObjects.get(itemMaxObjects.size() - 1);
            }
            // Point 0 has no pass of its own, so it counts towards the first hour here.
            if (i == 1 && tempValues.get(0) > hourMax) {
                itemMaxObject.itemMaxValue = hourMax = tempValues.get(0);
                itemMaxObject.y = beforePointY;
            }
            if (tempValues.get(i) > hourMax) {
                itemMaxObject.itemMaxValue = tempValues.get(i);
                itemMaxObject.y = pointY;
                hourMax = tempValues.get(i);
            }
        }
        // The path is filled in white; the tooltip below reuses this paint.
        linePaint.setStyle(Paint.Style.FILL);

        linePaint.setColor(baide);
        canvas.drawPath(path, linePaint);

        Log.e(TAG, "hehe itemMaxObjects size: " + itemMaxObjects.size());
        //标注每个小时的最大值
        for (int i = 0; i < itemMaxObjects.size(); i++) {
            float maxValue = itemMaxObjects.get(i).itemMaxValue;
            // strTemp stays empty until changeSHE or changeHUA sets the unit.
            String maxText = String.format("%.1f", maxValue) + strTemp;
            paint.setTextSize(yLabelTextSize);
            paint.setColor(linecolor);
            canvas.drawText(maxText, (yLabelWidth + (spaceWidth * i) + (spaceWidth / 2)), itemMaxObjects.get(i).y - (density * 10), paint);
        }

        //画竖向辅助线，24小时竖向辅助线
        for (int i = 0; i < 24; i++) {
            float startX1 = yLabelWidth + i * (spaceWidth);
            float startY1 = 0;
            float stopX1 = startX1;
            float stopY1 = height - rowMargin;


            //竖线画笔
            Paint effectPaint = new Paint();
            effectPaint.reset();
            effectPaint.setStyle(Paint.Style.STROKE);
            effectPaint.setStrokeWidth(1);
            effectPaint.setColor(textColor);
            effectPaint.setAntiAlias(true);
            effectPaint.setPathEffect(effectHorizon);// 设置画出是虚线

            Path effectPath = new Path();
            effectPath.moveTo(startX1, startY1);
            effectPath.lineTo(stopX1, stopY1);

            canvas.drawPath(effectPath, effectPaint);

            //绘制24小时标记
            Paint yTextPaint = new Paint();
            yTextPaint.setAntiAlias(true);
            yTextPaint.setTextAlign(Paint.Align.CENTER);
            yTextPaint.setColor(textColor);
            yTextPaint.setTextSize(yLabelTextSize);
            // 文字横坐标
            float xPoint = yLabelWidth + i * (spaceWidth);
            if (!numMode) {
                // Hour 5 reads "05:00", drawn on a baseline at the bottom edge.
                canvas.drawText(String.format("%02d:00", i), xPoint, height - marginBottom + (density * 0), yTextPaint);
            } else {
                canvas.drawText("" + i, xPoint, density * 20, yTextPaint);
            }
        }

        //画横向辅助线，最后一条为实线
        for (int i = 0; i <= 11; i++) {
            float startX = 0;
            float startY = (height / 12) * i;
            // 空间宽度
            float spaceTotal = spaceWidth * 24;
            float stopX = spaceTotal;
            float stopY = startY;

            if (i == 11) {
                canvas.drawLine(startX, startY, startX + spaceTotal, startY,
                        paint);
            } else {
                //虚线画笔
                Paint effectPaint = new Paint();
                effectPaint.reset();
                effectPaint.setStyle(Paint.Style.STROKE);
                effectPaint.setStrokeWidth(1);
                effectPaint.setColor(textColor);
                effectPaint.setAntiAlias(true);
                effectPaint.setPathEffect(effectHorizon);// 设置画出是虚线

                Path effectPath = new Path();
                effectPath.moveTo(startX, startY);
                effectPath.lineTo(stopX, stopY);

                canvas.drawPath(effectPath, effectPaint);
            }
        }

        //遍历点画药片图标
        if (medicineBooleans.size() == 24 && tempdownBooleans.size() == 24) {
            for (int i = 0; i < 24; i++) {
                // Hours past the end of the data have no bucket and count as never recorded.
                ItemMaxObject itemMax = i < itemMaxObjects.size() ? itemMaxObjects.get(i) : new ItemMaxObject();
                float sy = itemMax.y;
                if (b_hua_she_flag) {
                    if (itemMax.itemMaxValue <= 32) {
                        sy = height + (density * 15);
                    }
                } else {
                    if (itemMax.itemMaxValue <= 88) {
                        sy = height + (density * 15);
                    }
                }
                if (sy == 0) {
                    sy = height + (density * 15);
                }
                float y = sy - (density * 42);
                // Both flags set draws the combined icon; otherwise each set flag draws its own
                // icon at the same spot.
                if (medicineBooleans.get(i) && tempdownBooleans.get(i)) {
                    //双状态图标
                    drawImage(canvas, R.drawable.icon_wulifuyao, yLabelWidth + i * spaceWidth + (spaceWidth / 2), y, (density * 20), (density * 20), paint);
                } else {
                    if (medicineBooleans.get(i)) {
                        drawImage(canvas, R.drawable.icon_round_yao, yLabelWidth + i * spaceWidth + (spaceWidth / 2), y, (density * 20), (density * 20), paint);
                    }
                    if (tempdownBooleans.get(i)) {
                        drawImage(canvas, R.drawable.icon_cooling_down_blue, yLabelWidth + i * spaceWidth + (spaceWidth / 2), y, (density * 20), (density * 20), paint);
                    }
                }
            }
        }

        // The tooltip draws a dashed line from one row above the bottom up to marginTop -
        // rowHeight / 2. Above that is a 94dp by 26dp box whose 4dp pointer touches the line, with
        // the temperature in its left half and the time in its right half.
        if (Clickindex != -1) {
            effectLinePath.reset();
            float x = yLabelWidth + itemWidth * Clickindex;
            float y = marginTop - (rowHeight / 2);
            //画竖线
            effectLinePath.moveTo(x, height - rowHeight);
            effectLinePath.lineTo(x, y);
            effctPaint.setPathEffect(effectVertical);
            canvas.drawPath(effectLinePath, effctPaint);
            //画提示框
            textBgPath.reset();
            textBgPath.moveTo(x, y);
            textBgPath.lineTo(x + (4 * density), y - (4 * density));
            textBgPath.lineTo(x + (4 * density) + (43 * density), y - (4 * density));
            textBgPath.lineTo(x + (4 * density) + (43 * density), y - (4 * density) - (26 * density));
            textBgPath.lineTo(x - (4 * density) - (43 * density), y - (4 * density) - (26 * density));
            textBgPath.lineTo(x - (4 * density) - (43 * density), y - (4 * density));
            textBgPath.lineTo(x - (4 * density), y - (4 * density));
            textBgPath.close();
            linePaint.setColor(Color.parseColor("#17B7B2"));
            canvas.drawPath(textBgPath, linePaint);

            //画边
            linePaint.setStrokeWidth(1 * density);
            linePaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(textBgPath, linePaint);

            //绘制温度值
            String ClickTemp = String.format("%.1f", tempValues.get(Clickindex)) + strTemp;
            paint.setTextSize(yLabelTextSize + (density * 2));
            int textHeight1 = getTextHeight(paint, ClickTemp);
            paint.setColor(baide);
            canvas.drawText(ClickTemp, x - (47 * density / 2) + (3 * density), y - (4 * density) - (26 * density / 2) + (textHeight1 / 2f), paint);

            //绘制时间
            String ClickTimeText = getTimeByIndex(Clickindex);
            paint.setTextSize(12 * density);
            int textHeight2 = getTextHeight(paint, ClickTimeText);
            canvas.drawText(ClickTimeText, x + (47 * density / 2), y - (4 * density) - (26 * density / 2) + (textHeight2 / 2f), paint);

        }
    }

    //---------------------------------------------------------------------------------------
    private class ItemMaxObject {
        /**
         * Highest value seen in one hour and its y position; a y of 0 means no point set it.
         */
        public float itemMaxValue;
        public float y;
    }

    /**
     * One bucket per hour that has points, in hour order, so the list index is the hour column.
     */
    ArrayList<ItemMaxObject> itemMaxObjects = new ArrayList<>();

    /**
     * Keeps the list reference and drops a selection that would fall past the new data.
     */
    public void setTempValues(ArrayList<Float> values) {
        Log.e(TAG, "hehe values size: " + values.size());
        this.tempValues = values;
        //选中的点超出新数据时取消选中
        if (Clickindex >= values.size()) {
            Clickindex = -1;
        }
        invalidate();
    }

    /**
     * Does not redraw; the values take effect on the next draw.
     */
    public void setHightWainTemp(float hightWainTemp, boolean b_hua_she_flag) {
        this.hightWainTemp = hightWainTemp;
        this.b_hua_she_flag = b_hua_she_flag;
    }

    /**
     * Unit suffix appended to the hourly labels and the tooltip value.
     */
    String strTemp = "";     //℃      ℉
    /**
     * Together with tempPerRow, this maps a value to y; both stay 0 until a unit is chosen.
     */
    float scaleTopTemp = 0;//刻度最高温度
    float tempPerRow = 0;//每一格的温度差

    //切换到华氏度
    public void changeHUA() {
        // Fahrenheit scale runs 88 to 108 in steps of 2: 11 labels, tempPerRow=2 per row.
        strTemp = "℉";
        // With a height of 1200, 98.6 maps to ((108 - 98.6) / 2) * 100 + 100 = 570.
        scaleTopTemp = 108;
        tempPerRow = 2;
        // Refills the same list instance, then setyScaleTextList recomputes itemHeight for its 11
        // entries.
        if (yScaleTextList != null) {
            yScaleTextList.clear();
        }
        for (int i = 88; i <= 108; i = i + 2) {
            yScaleTextList.add("" + i);
        }
        setyScaleTextList(yScaleTextList);
        invalidate();
    }

    //切换到摄氏度
    public void changeSHE() {
        // Celsius scale runs 32 to 42 in steps of 1: 11 labels, tempPerRow=1 per row.
        strTemp = "℃";
        scaleTopTemp = 42;
        tempPerRow = 1;
        if (yScaleTextList != null) {
            yScaleTextList.clear();
        }
        for (int i = 32; i <= 42; i++) {
            yScaleTextList.add("" + i);
        }
        setyScaleTextList(yScaleTextList);
        invalidate();
    }

    //    根据索引值获取时间
    private String getTimeByIndex(int index) {
        // 20 slots per hour. Index 47 gives h = 47 / 20 = 2 and m = (47 % 20) * 3 = 21, which
        // reads "02:21".
        int i_h_num = 60 / timeInterval;
        int h, m;
        h = index / i_h_num;
        m = (index % i_h_num) * timeInterval;
        if (m == 60) {
            h = h + 1;
            m = 0;
        }
        return String.format("%02d:%02d", h, m);
    }

    /**
     * 获取文本区域高度
     */
    private int getTextHeight(Paint paint, String text) {
        // Measures the text bounds with the given paint; the tooltip uses the height to centre
        // each line in the box.
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length() - 1, rect);
        return rect.height();
    }

    private int getTextWidth(Paint paint, String text) {

        // Advance width of the text, truncated to whole pixels.
        return (int) paint.measureText(text);
    }

    /**
     * Draws the bitmap centred on (drawx, drawy) at w by h pixels; the resource is decoded and
     * scaled on every call.
     */
    public void drawImage(Canvas canvas, int id, float drawx, float drawy, float w, float h, Paint paint) {
        Bitmap mBitmap = decodeSampledBitmapFromResource(id, (int) w, (int) h);
        canvas.drawBitmap(mBitmap, drawx - (w / 2), drawy - (h / 2), paint);
    }

    private Bitmap decodeSampledBitmapFromResource(int resId, int width, int height) {
        // Decodes at full size, then a matrix scales it to exactly the requested width and height,
        // with filtering enabled.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix matrix = new Matrix();
        float scaleWidht = ((float) width / w);
        float scaleHeight = ((float) height / h);
        matrix.postScale(scaleWidht, scaleHeight);// 利用矩阵进行缩放
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    /**
     * Cache fields filled by getImage.
     */
    Bitmap imagemedicine;
    Bitmap imageTempDown;

    /**
     * Keeps the first decoded bitmap for a matched id in a field, so later calls return it
     * whatever w and h they pass; an id that matches no branch returns null.
     */
    public Bitmap getImage(int id, int w, int h) {

        if (id == R.drawable.icon_wulifuyao) {
            if (imagemedicine == null) {
                imagemedicine = decodeSampledBitmapFromResource(id, w, h);
            }
            return imagemedicine;

        }

        if (id == R.drawable.icon_cooling_down_blue) {
            if (imageTempDown == null) {
                imageTempDown = decodeSampledBitmapFromResource(id, w, h);
            }
            return imageTempDown;
        }

        if (id == R.drawable.icon_wulifuyao) {
            if (imageTempDown == null) {
                imageTempDown = decodeSampledBitmapFromResource(id, w, h);
            }
            return imageTempDown;
        }

        return null;
    }

}
