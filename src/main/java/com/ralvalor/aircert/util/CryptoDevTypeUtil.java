/*
 * Maps integer codes to device types. formatType turns a CryptoDevType code back into its
 * constant, and convertCardType turns a card-type code into a device type value. An unknown input
 * gives null or -1 respectively.
 */
package com.ralvalor.aircert.util;

import com.ralvalor.aircert.sdk.config.AirCertConstant;
import com.ralvalor.cryptodev.CryptoDevType;

public class CryptoDevTypeUtil {

    /**
     * 将 int 型转换为 CryptoDevType，无法识别时返回 null
     */
    public static CryptoDevType formatType(int type){
        // Compares against each constant's getType() in turn, and the first match wins; for
        // example, passing DEV_TYPE_Chip.getType() returns DEV_TYPE_Chip.
        if (type == CryptoDevType.DEV_TYPE_SdCard.getType()){
            return CryptoDevType.DEV_TYPE_SdCard;
        }else if (type == CryptoDevType.DEV_TYPE_Chip.getType()){
            return CryptoDevType.DEV_TYPE_Chip;
        }else if (type == CryptoDevType.DEV_TYPE_UsbKey.getType()){
            return CryptoDevType.DEV_TYPE_UsbKey;
        }else if (type == CryptoDevType.DEV_TYPE_SimKey.getType()) {
            return CryptoDevType.DEV_TYPE_SimKey;
        } else if (type == CryptoDevType.DEV_TYPE_BlueTooth.getType()) {
            return CryptoDevType.DEV_TYPE_BlueTooth;
        } else if (type == CryptoDevType.DEV_TYPE_Soft.getType()) {
            return CryptoDevType.DEV_TYPE_Soft;
        }else {
            return null;
        }

    }

    /**
     * 将服务器返回的卡类型转换为设备类型值，无法识别时返回 -1
     */
    public static int convertCardType (int cardType) {
        // Card types 2 and 4, and any other value not listed in the switch, keep this -1.
        int type = -1;
        switch (cardType) {
            case 0:
                type = AirCertConstant.DEV_TYPE_SIM_CARD;
                break;
            case 1:
                type = AirCertConstant.DEV_TYPE_TF_CARD;
                break;
            case 3:
                type = 6;
                break;
            case 5:
                type = 7;
                break;
        }

        return type;
    }

}
