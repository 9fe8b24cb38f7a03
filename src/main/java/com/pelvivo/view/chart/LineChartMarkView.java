/*
 * Marker shown when a point on an MPAndroidChart line is selected. It writes the point's x through
 * the axis formatter it was given, then two spaces, then y to one decimal.
 */
package com.pelvivo.view.chart;

import android.content.Context;
import android.widget.TextView;

import com.pelvivo.smartech.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;

/**
 * 点击曲线时显示的标记：X轴标签和该点的数值
 */
public class LineChartMarkView extends MarkerView {
    private TextView tvMark;
    private IAxisValueFormatter xAxisValueFormatter;
    /**
     * The "0.0" pattern keeps exactly one decimal, so 36 shows as "36.0" and 36.46 as "36.5".
     */
    private DecimalFormat df = new DecimalFormat("0.0");

    public LineChartMarkView(Context context, IAxisValueFormatter xAxisValueFormatter) {
        super(context, R.layout.markview_line_chart);
        this.xAxisValueFormatter = xAxisValueFormatter;
        tvMark = (TextView) findViewById(R.id.tv_markview);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The formatters of this app do not read the axis, so none is passed.
        tvMark.setText(xAxisValueFormatter.getFormattedValue(e.getX(), null) + "  " + df.format(e.getY()));
        // The base refreshContent runs after the text is set, so it lays the marker out around the
        // new text.
        super.refreshContent(e, highlight);
    }
}
