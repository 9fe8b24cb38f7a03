// Stand-in for MPAndroidChart v3.0.x com.github.mikephil.charting.charts.Chart (the library is not served here):
// the base type of charts (MarkerView.setChartView takes it). LineChart holds the work.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.utils.Utils;

/**
 * A View here; MPAndroidChart's is a ViewGroup.
 */
public abstract class Chart extends View {

    public Chart(Context context) {
        super(context);
        Utils.init(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        Utils.init(context);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Utils.init(context);
    }
}
