/*
 * Request body carrying a card type and a p10 string. BaseRequest writes it as UTF-8 JSON when the
 * request is sent, with cardType first and p10 second.
 */
package com.ralvalor.aircert.request;

import com.alibaba.fastjson.annotation.JSONField;
import com.ralvalor.aircert.net_bean.BaseRequest;

public class ApplyCertRequest extends BaseRequest {

    /**
     * The ordinal values fix the order of the fields in the JSON output.
     */
    @JSONField(ordinal = 0)
    public String cardType;
    @JSONField(ordinal = 1)
    public String p10;

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getP10() {
        return p10;
    }

    public void setP10(String p10) {
        this.p10 = p10;
    }

    @Override
    public String toString() {
        return "ApplyCertRequest{" +
                "cardType='" + cardType + '\'' +
                ", p10='" + p10 + '\'' +
                '}';
    }
}
