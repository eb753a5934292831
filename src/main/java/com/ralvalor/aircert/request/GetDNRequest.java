/*
 * Request body for CertService's dn call, carrying only the card type. Ordinal 0 places cardType
 * first in the fastjson output.
 */
package com.ralvalor.aircert.request;

import com.alibaba.fastjson.annotation.JSONField;
import com.ralvalor.aircert.net_bean.BaseRequest;

public class GetDNRequest extends BaseRequest {

    @JSONField(ordinal = 0)
    public String cardType;

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    @Override
    public String toString() {
        return "GetDNRequest{" +
                "cardType='" + cardType + '\'' +
                '}';
    }
}
