/*
 * Request body for CertService's error call, bundling the card type, a sign string and an
 * UploadErrorInfo object.
 */
package com.ralvalor.aircert.request;

import com.alibaba.fastjson.annotation.JSONField;
import com.ralvalor.aircert.bean.UploadErrorInfo;
import com.ralvalor.aircert.net_bean.BaseRequest;

public class UploadErrorRequest extends BaseRequest {

    /**
     * The ordinals fix fastjson's output order as cardType, then sign, then info. Changing them
     * changes the JSON sent to the server.
     */
    @JSONField(ordinal = 0)
    public String cardType;
    @JSONField(ordinal = 1)
    public String sign;
    @JSONField(ordinal = 2)
    public UploadErrorInfo info;

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public UploadErrorInfo getInfo() {
        return info;
    }

    public void setInfo(UploadErrorInfo info) {
        this.info = info;
    }

    @Override
    public String toString() {
        // info is printed through its own toString, and a null info prints as "null".
        return "UploadErrorRequest{" +
                "cardType='" + cardType + '\'' +
                ", sign='" + sign + '\'' +
                ", info=" + info +
                '}';
    }
}
