package com.ralvalor.aircert.sdk.config;

/**
 * What the SDK works with: the device (AirCertConstant.DEV_TYPE_*), the algorithm (ALG_TYPE_*),
 * the certificate read (CERT_TYPE_*), the card's PIN and the server address.
 */
public class AirCertConfig {
    private final int cardType;
    private final int algType;
    private final String certType;
    private final String pin;
    private final String serverUrl;

    public AirCertConfig(@AirCertConstant.DEV_TYPE int cardType, @AirCertConstant.ALG_TYPE int algType,
                         @AirCertConstant.CERT_TYPE String certType, String pin, String serverUrl) {
        this.cardType = cardType;
        this.algType = algType;
        this.certType = certType;
        this.pin = pin;
        this.serverUrl = serverUrl;
    }

    public int getCardType() {
        return cardType;
    }

    public int getAlgType() {
        return algType;
    }

    public String getCertType() {
        return certType;
    }

    public String getPin() {
        return pin;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
