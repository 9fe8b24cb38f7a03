// Stand-in for MPAndroidChart v3.0.x com.github.mikephil.charting.utils.ViewPortHandler (the library is not served
// here): only the type is used (a parameter of IValueFormatter).
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
