/*
 * splitCertStr fills this plain holder. Each byte array is Base64-decoded, and it stays null when
 * its piece is empty or the string does not split into exactly four pieces.
 */
package com.ralvalor.aircert.device;

/**
 * The four parts of an issued certificate string "sign#enc#keyPair#label", as splitCertStr fills
 * them.
 */
public class CertSKF {
    private byte[] signCert;
    private byte[] enCodeCert;
    private byte[] keyPair;
    /**
     * Kept as text, unlike the other parts, and later written to the device's label file.
     */
    private String projectLabel;
    /**
     * Set to 4 only when all four pieces were present.
     */
    private int len;
    private int errorCode;

    public byte[] getSignCert() {
        return signCert;
    }

    public void setSignCert(byte[] signCert) {
        this.signCert = signCert;
    }

    public byte[] getEnCodeCert() {
        return enCodeCert;
    }

    public void setEnCodeCert(byte[] enCodeCert) {
        this.enCodeCert = enCodeCert;
    }

    public byte[] getKeyPair() {
        return keyPair;
    }

    public void setKeyPair(byte[] keyPair) {
        this.keyPair = keyPair;
    }

    public String getProjectLabel() {
        return projectLabel;
    }

    public void setProjectLabel(String projectLabel) {
        this.projectLabel = projectLabel;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
