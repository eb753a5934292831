package com.ralvalor.aircert.sdk.config;

@SuppressWarnings("unused")
public class AirCertConstant {

    /**
     * Marker annotation with no retention or target. It only tags int parameters, such as the one
     * in getDeviceCryType.
     */
    public @interface DEV_TYPE {
    }

    // 设备层 - 设备类型 - 芯片
    public static final int DEV_TYPE_CHIP = 1;
    // 设备层 - 设备类型 - TF卡
    public static final int DEV_TYPE_TF_CARD = 2;
    // 设备层 - 设备类型 - 智能密钥设备
    public static final int DEV_TYPE_SIM_CARD = 3;
    // 设备层 - 设备类型 - 虚拟HSM
    public static final int DEV_TYPE_VHSM = 4;

    public @interface ALG_TYPE {
    }

    // 设备层 - 算法类型 - SM2
    public static final int ALG_TYPE_SM2 = 1;
    // 设备层 - 算法类型 - SM2双证
    public static final int ALG_TYPE_SM2_DOUBLE = 2;
    // 设备层 - 算法类型 - RSA
    public static final int ALG_TYPE_RSA = 3;


    /**
     * readCertFromContainer compares the configured cert type to these strings with equals. Any
     * other value makes it try the signature slot first, then the encryption slot.
     */
    public @interface CERT_TYPE {
    }

    // 证书层 - 证书类型 - 签名证书
    public static final String CERT_TYPE_SIGNATURE = "签名证书";
    // 证书层 - 证书类型 - 加密证书
    public static final String CERT_TYPE_ENCRYPTION = "加密证书";

}
