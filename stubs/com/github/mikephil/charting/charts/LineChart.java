// Stand-in for MPAndroidChart v3.0.x com.github.mikephil.charting.charts.LineChart (the library is not
// served here): a plain chart view. It draws its data sets against the left axis (the line, straight or
// as a horizontal bezier, with the optional fill), the x and y axes (grid lines, axis line, labels
// through the axes' formatters), the axes' limit lines and the description; a touch highlights the
// nearest entry of the first data set and draws the marker there. No zoom, no legend, no value labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

/**
 * Recomputes the three axis ranges and the content rectangle on every onDraw and keeps no matrix
 * between draws, so an entry's pixel position depends only on the current axis ranges and the view
 * size; MPAndroidChart instead computes ranges when the data changes and maps values through a
 * transformer that zoom and drag change.
 */
public class LineChart extends Chart {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;
    private IMarker marker;
    private Highlight highlight;
    private Entry highlightedEntry;
    private float[] viewPortOffsets;
    private boolean drawGridBackground = true;
    private boolean drawBorders;
    // Kept as set: this stand-in does not zoom.
    private boolean doubleTapToZoomEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;

    private final RectF content = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public LineChart(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description desc) {
        description = desc;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    /** Fixed offsets (px) of the drawing area from the view's edges. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        viewPortOffsets = new float[]{left, top, right, bottom};
        invalidate();
    }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    private static float dp(float v) {
        return Utils.convertDpToPixel(v);
    }

    private float px(float x) {
        return content.left + (x - xAxis.mAxisMinimum) / (xAxis.mAxisMaximum - xAxis.mAxisMinimum) * content.width();
    }

    private float py(YAxis axis, float y) {
        return content.bottom - (y - axis.mAxisMinimum) / (axis.mAxisMaximum - axis.mAxisMinimum) * content.height();
    }

    /** Sets the range of an axis from the data where no minimum/maximum was set. */
    private void computeAxis(AxisBase axis, boolean x) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float v = x ? e.getX() : e.getY();
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        if (min > max) {
            min = 0;
            max = 0;
        }
        if (!x) {
            float range = max - min;
            min -= range * ((YAxis) axis).getSpaceBottom() / 100f;
            // Headroom above the data is fixed at 10% of its range, while the library takes it
            // from the axis's spaceTop; for data from 20 to 70 with spaceBottom 15 the range
            // becomes 12.5 to 75.
            max += range * 0.1f;
        }
        if (!axis.isAxisMinCustom()) {
            axis.mAxisMinimum = min;
        }
        if (!axis.isAxisMaxCustom()) {
            axis.mAxisMaximum = max;
        }
        if (axis.mAxisMaximum == axis.mAxisMinimum) {
            axis.mAxisMaximum += 1;
            axis.mAxisMinimum -= 1;
        }
    }

    private boolean labelsShown(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private float maxLabelWidth(AxisBase axis) {
        paint.setTextSize(axis.getTextSize());
        float w = 0;
        for (float v : axis.getEntries()) {
            w = Math.max(w, paint.measureText(axis.getValueFormatter().getFormattedValue(v, axis)));
        }
        return w;
    }

    private void computeContent() {
        if (viewPortOffsets != null) {
            content.set(viewPortOffsets[0], viewPortOffsets[1],
                    getWidth() - viewPortOffsets[2], getHeight() - viewPortOffsets[3]);
            return;
        }
        float left = dp(15) + (labelsShown(axisLeft) ? maxLabelWidth(axisLeft) + dp(5) : 0);
        float right = dp(15) + (labelsShown(axisRight) ? maxLabelWidth(axisRight) + dp(5) : 0);
        float xLabels = labelsShown(xAxis) ? xAxis.getTextSize() + dp(5) : 0;
        float top = dp(15) + (xAxis.getPosition() == XAxis.XAxisPosition.TOP ? xLabels : 0);
        float bottom = dp(15) + (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? xLabels : 0);
        content.set(left, top, getWidth() - right, getHeight() - bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        computeAxis(xAxis, true);
        computeAxis(axisLeft, false);
        // The right axis is sized from every data set as well, since this stub ignores each set's
        // axis dependency.
        computeAxis(axisRight, false);
        computeContent();

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawGrid(canvas, xAxis, true);
        drawGrid(canvas, axisLeft, false);
        drawGrid(canvas, axisRight, false);
        if (axisLeft.isEnabled() && axisLeft.isDrawZeroLineEnabled()
                && axisLeft.mAxisMinimum <= 0 && axisLeft.mAxisMaximum >= 0) {
            line(canvas, content.left, py(axisLeft, 0), content.right, py(axisLeft, 0),
                    axisLeft.getZeroLineColor(), dp(axisLeft.getZeroLineWidth()));
        }

        int saveId = canvas.save();
        canvas.clipRect(content);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            drawDataSet(canvas, data.getDataSetByIndex(i));
        }
        canvas.restoreToCount(saveId);

        drawLimitLines(canvas, xAxis, true);
        drawLimitLines(canvas, axisLeft, false);
        drawLimitLines(canvas, axisRight, false);
        drawAxisLineAndLabels(canvas);

        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(Color.BLACK);
            canvas.drawRect(content, paint);
        }
        if (highlight != null && highlight.getDataSetIndex() < data.getDataSetCount()) {
            ILineDataSet set = data.getDataSetByIndex(highlight.getDataSetIndex());
            float hx = px(highlight.getX());
            float hy = py(axisLeft, highlight.getY());
            line(canvas, hx, content.top, hx, content.bottom, set.getHighLightColor(), dp(0.5f));
            line(canvas, content.left, hy, content.right, hy, set.getHighLightColor(), dp(0.5f));
            if (marker != null) {
                marker.refreshContent(highlightedEntry, highlight);
                marker.draw(canvas, hx, hy);
            }
        }
        if (description != null && description.isEnabled() && description.getText() != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(description.getTextColor());
            paint.setTextSize(description.getTextSize());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), content.right - dp(5), content.bottom - dp(5), paint);
        }
    }

    private void line(Canvas canvas, float x1, float y1, float x2, float y2, int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    private void drawGrid(Canvas canvas, AxisBase axis, boolean x) {
        if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) {
            return;
        }
        for (float v : axis.getEntries()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(axis.getGridColor());
            paint.setStrokeWidth(dp(1));
            paint.setPathEffect(axis.getGridDashPathEffect());
            path.reset();
            if (x) {
                path.moveTo(px(v), content.top);
                path.lineTo(px(v), content.bottom);
            } else {
                path.moveTo(content.left, py((YAxis) axis, v));
                path.lineTo(content.right, py((YAxis) axis, v));
            }
            canvas.drawPath(path, paint);
        }
        paint.setPathEffect(null);
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set) {
        int n = set.getEntryCount();
        if (n == 0) {
            return;
        }
        path.reset();
        Entry first = set.getEntryForIndex(0);
        float prevX = px(first.getX());
        float prevY = py(axisLeft, first.getY());
        path.moveTo(prevX, prevY);
        for (int i = 1; i < n; i++) {
            Entry e = set.getEntryForIndex(i);
            float cx = px(e.getX());
            float cy = py(axisLeft, e.getY());
            // Any mode other than LINEAR, stepped and cubic bezier included, is drawn as a
            // horizontal bezier here, unlike MPAndroidChart, which draws each mode its own way.
            if (set.getMode() == LineDataSet.Mode.LINEAR) {
                path.lineTo(cx, cy);
            } else {
                float mid = (prevX + cx) / 2f;
                path.cubicTo(mid, prevY, mid, cy, cx, cy);
            }
            prevX = cx;
            prevY = cy;
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            fill.lineTo(prevX, content.bottom);
            fill.lineTo(px(first.getX()), content.bottom);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                int saveId = canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                drawable.draw(canvas);
                canvas.restoreToCount(saveId);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
                paint.setAlpha(255);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(path, paint);
    }

    private void drawLimitLines(Canvas canvas, AxisBase axis, boolean x) {
        for (LimitLine l : axis.getLimitLines()) {
            if (!l.isEnabled()) {
                continue;
            }
            float pos = x ? px(l.getLimit()) : py((YAxis) axis, l.getLimit());
            if (x) {
                line(canvas, pos, content.top, pos, content.bottom, l.getLineColor(), l.getLineWidth());
            } else {
                line(canvas, content.left, pos, content.right, pos, l.getLineColor(), l.getLineWidth());
            }
            if (l.getLabel() != null && !l.getLabel().equals("")) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(l.getTextColor());
                paint.setTextSize(l.getTextSize());
                if (x) {
                    paint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(l.getLabel(), pos + dp(4), content.top + l.getTextSize() + dp(4), paint);
                } else {
                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(l.getLabel(), content.right - dp(4), pos - l.getLineWidth() - dp(4), paint);
                }
            }
        }
    }

    private void drawAxisLineAndLabels(Canvas canvas) {
        float xLineY = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? content.bottom : content.top;
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            line(canvas, content.left, xLineY, content.right, xLineY, xAxis.getAxisLineColor(), dp(xAxis.getAxisLineWidth()));
        }
        if (labelsShown(xAxis)) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(xAxis.getTextSize());
            paint.setTextAlign(Paint.Align.CENTER);
            float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                    ? content.bottom + dp(5) + xAxis.getTextSize() : content.top - dp(5);
            for (float v : xAxis.getEntries()) {
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(v, xAxis), px(v), y, paint);
            }
        }
        drawYAxis(canvas, axisLeft, content.left, Paint.Align.RIGHT, -dp(5));
        drawYAxis(canvas, axisRight, content.right, Paint.Align.LEFT, dp(5));
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float lineX, Paint.Align align, float labelOffset) {
        if (!axis.isEnabled()) {
            return;
        }
        if (axis.isDrawAxisLineEnabled()) {
            line(canvas, lineX, content.top, lineX, content.bottom, axis.getAxisLineColor(), dp(axis.getAxisLineWidth()));
        }
        if (axis.isDrawLabelsEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(axis.getTextColor());
            paint.setTextSize(axis.getTextSize());
            paint.setTextAlign(align);
            for (float v : axis.getEntries()) {
                canvas.drawText(axis.getValueFormatter().getFormattedValue(v, axis),
                        lineX + labelOffset, py(axis, v) + axis.getTextSize() / 2.5f, paint);
            }
        }
    }

    /** A touch highlights the entry of the first data set nearest in x. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every down or move event is consumed and moves the highlight; the library clears the
        // highlight when a tap lands on the entry already highlighted, and lets drags pan or zoom
        // where enabled.
        if (data == null || data.getDataSetCount() == 0 || content.width() <= 0) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float x = xAxis.mAxisMinimum
                    + (event.getX() - content.left) / content.width() * (xAxis.mAxisMaximum - xAxis.mAxisMinimum);
            ILineDataSet set = data.getDataSetByIndex(0);
            Entry nearest = null;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (nearest == null || Math.abs(e.getX() - x) < Math.abs(nearest.getX() - x)) {
                    nearest = e;
                }
            }
            if (nearest != null) {
                highlight = new Highlight(nearest.getX(), nearest.getY(), 0);
                highlightedEntry = nearest;
                invalidate();
            }
        }
        return true;
    }
}
