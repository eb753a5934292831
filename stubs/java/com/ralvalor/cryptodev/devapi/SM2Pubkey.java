// Stand-in for the crypto device library (not available here): an SM2 public key as X and Y.
package com.ralvalor.cryptodev.devapi;

public class SM2Pubkey {
    private byte[] x;
    private byte[] y;

    public byte[] getX() {
        return x;
    }

    public void setX(byte[] x) {
        this.x = x;
    }

    public byte[] getY() {
        return y;
    }

    public void setY(byte[] y) {
        this.y = y;
    }
}
