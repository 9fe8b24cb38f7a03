/*
 * Holds one dose record: a time string and an Integer type code, with plain getters and setters.
 */
package com.pelvivo.view.chart;

/**
 * 服药记录实体bean
 */
public class DoseRecordBean {
    //create_time最后一次服药的时间戳
    private String doseTime;
    /**
     * Boxed, so it is null until set.
     */
    private Integer type;

    public String getDoseTime() {
        return doseTime;
    }

    public void setDoseTime(String doseTime) {
        this.doseTime = doseTime;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
