// Stand-in for MPAndroidChart v3.0.x com.github.mikephil.charting.components.ComponentBase (the library is not
// served here): what axes, legend and description share.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.utils.Utils;

public abstract class ComponentBase {

    protected boolean mEnabled = true;
    protected int mTextColor = Color.BLACK;
    protected float mTextSize = Utils.convertDpToPixel(10f);

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    /** Size in dp. */
    public void setTextSize(float size) {
        // Unclamped here; MPAndroidChart limits it to 6 to 24 dp.
        mTextSize = Utils.convertDpToPixel(size);
    }

    /** Size in px. */
    public float getTextSize() {
        return mTextSize;
    }
}
