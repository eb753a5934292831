package com.ralvalor.aircert.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A card write failure as reported to the server. toString() is the text that the card signs, so
 * the server rebuilds it from these fields to verify the report.
 */
public class UploadErrorInfo {

    @JSONField(ordinal = 0)
    private String sn;
    @JSONField(ordinal = 1)
    private String status;
    @JSONField(ordinal = 2)
    private long time;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "UploadErrorInfo{" +
                "sn='" + sn + '\'' +
                ", status='" + status + '\'' +
                ", time=" + time +
                '}';
    }
}
