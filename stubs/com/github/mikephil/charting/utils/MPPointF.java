// Stand-in for MPAndroidChart v3.0.x com.github.mikephil.charting.utils.MPPointF (the library is not served here):
// a point, the offset a MarkerView is drawn at.
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
