// Stand-in for MPAndroidChart v3.0.x com.github.mikephil.charting.utils.ViewPortHandler (the library is not served
// here): only the type is used (a parameter of IValueFormatter); it holds the chart's content area.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private final RectF contentRect = new RectF();

    public RectF getContentRect() {
        return contentRect;
    }
}
