package com.ralvalor.aircert.sdk.cert;

import com.ralvalor.cryptodev.CryptoDevType;

/**
 * Base of the P10 makers; PKCS10ForSM2Utils overrides getP10RequestBC.
 */
public class PKCS10Utils {

    public String getP10RequestBC(CryptoDevType type, int containerNum, String dn, boolean isApplyCert) {
        return "";
    }
}
