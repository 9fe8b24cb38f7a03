/*
 * Holds one chart point's value, read and written through its accessors.
 */
package com.pelvivo.view.chart;

/**
 * 曲线上一个点的数值bean
 */
public class IncomeBean {
    private double value;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
