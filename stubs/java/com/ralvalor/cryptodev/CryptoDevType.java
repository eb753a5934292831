// Stand-in for the crypto device library (not available here): the device types it knows.
package com.ralvalor.cryptodev;

public enum CryptoDevType {
    DEV_TYPE_SimKey(0), DEV_TYPE_SdCard(1), DEV_TYPE_UsbKey(2), DEV_TYPE_Chip(3), DEV_TYPE_BlueTooth(4), DEV_TYPE_Soft(5);

    private final int type;

    CryptoDevType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
