package com.ralvalor.aircert.sdk.device;

import com.ralvalor.aircert.sdk.AirCertSdk;
import com.ralvalor.aircert.sdk.config.AirCertConstant;

public class CertHelper {
    /** The PIN role of a container's user; every container is the user's. */
    private static final int ROLE_USER = 1;

    public static int getRole(int containerNum) {
        return ROLE_USER;
    }

    public static String getPin() {
        return AirCertSdk.getsInstance().getAirCertConfig().getPin();
    }

    /**
     * "双证" (a signing and an encryption certificate) for SM2 double, else "单证".
     */
    public static String getCertRule(@AirCertConstant.ALG_TYPE int algType) {
        return algType == AirCertConstant.ALG_TYPE_SM2_DOUBLE ? "双证" : "单证";
    }
}
