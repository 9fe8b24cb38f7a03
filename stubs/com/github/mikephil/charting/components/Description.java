// Stand-in for MPAndroidChart v3.0.x com.github.mikephil.charting.components.Description (the library is not
// served here): the text the chart draws at its bottom right.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    private String text = "Description Label";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
