/*
 * Request body for CertService's state call, holding the serial number sn. fastjson writes sn
 * first because of ordinal 0.
 */
package com.ralvalor.aircert.request;

import com.alibaba.fastjson.annotation.JSONField;
import com.ralvalor.aircert.net_bean.BaseRequest;

public class QueryStateRequest extends BaseRequest {

    @JSONField(ordinal = 0)
    public String sn;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    @Override
    public String toString() {
        return "QueryStateRequest{" +
                "sn='" + sn + '\'' +
                '}';
    }
}
