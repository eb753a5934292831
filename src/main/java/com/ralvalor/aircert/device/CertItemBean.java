/*
 * Pairs a crypto device type with that device's info record; both fields are plain getter and
 * setter properties and start as null.
 */
package com.ralvalor.aircert.device;

import com.ralvalor.cryptodev.CryptoDevInfo;
import com.ralvalor.cryptodev.CryptoDevType;

public class CertItemBean {

    private CryptoDevType type;

    private CryptoDevInfo cryptoDevInfo;

    public CryptoDevType getType() {
        return type;
    }

    public void setType(CryptoDevType type) {
        this.type = type;
    }

    public CryptoDevInfo getCryptoDevInfo() {
        return cryptoDevInfo;
    }

    public void setCryptoDevInfo(CryptoDevInfo cryptoDevInfo) {
        this.cryptoDevInfo = cryptoDevInfo;
    }
}
