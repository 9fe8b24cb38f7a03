/*
 * Holds a list of integer battery values; getBatterys returns a new empty list rather than null
 * when none is set.
 */
package com.pelvivo.service;

import java.util.ArrayList;
import java.util.List;

public class LowBatterysInfo {
    private List<Integer> batterys;

    public List<Integer> getBatterys() {
        return batterys==null?new ArrayList<Integer>():batterys;
    }

    public void setBatterys(List<Integer> batterys) {
        this.batterys = batterys;
    }
}
