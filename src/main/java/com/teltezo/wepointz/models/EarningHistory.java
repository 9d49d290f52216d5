/*
 * Holds one earning entry as a plain bean: a no-argument constructor and a getter and setter for
 * each of its four fields. A mapper that fills objects by property name can build it, and a list
 * can read it back.
 */
package com.teltezo.wepointz.models;

/**
 * One row of userPoints/&lt;userId&gt;: when, what for (log, code) and how many points.
 */
public class EarningHistory {
    private long createDate;
    private String log;
    private String code;
    /**
     * A plain int, so a missing value reads as 0.
     */
    private int points;

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }
}
