/*
 * Converts between integer device type codes and CryptoDevType constants. formatType compares an
 * int with each constant's getValue() and returns null when none matches. convertCardType maps a
 * type number to a different numeric code and returns -1 for anything outside its table.
 */
package com.ralvalor.aircert.util;

import com.ralvalor.cryptodev.CryptoDevType;

public class CryptoDevTypeUtil {
    public static CryptoDevType formatType(int type) {
        if (type == CryptoDevType.DEV_TYPE_SdCard.getValue()) {
            return CryptoDevType.DEV_TYPE_SdCard;
        } else if (type == CryptoDevType.DEV_TYPE_Chip.getValue()) {
            return CryptoDevType.DEV_TYPE_Chip;
        } else if (type == CryptoDevType.DEV_TYPE_UsbKey.getValue()) {
            return CryptoDevType.DEV_TYPE_UsbKey;
        } else if (type == CryptoDevType.DEV_TYPE_SimKey.getValue()) {
            return CryptoDevType.DEV_TYPE_SimKey;
        } else if (type == CryptoDevType.DEV_TYPE_BlueTooth.getValue()) {
            return CryptoDevType.DEV_TYPE_BlueTooth;
        } else if (type == CryptoDevType.DEV_TYPE_Soft.getValue()) {
            return CryptoDevType.DEV_TYPE_Soft;
        }
        return null;

    }

    public static int convertCardType(int type) {

        // Only 0, 1, 3 and 5 are mapped. For example, convertCardType(3) returns 6, while 2 or 4
        // fall through to -1.
        switch (type) {
            case 0: {
                return 3;
            }
            case 1: {
                return 2;
            }
            case 3: {
                return 6;
            }
            case 5: {
                return 7;
            }
        }
        return -1;
    }
}
