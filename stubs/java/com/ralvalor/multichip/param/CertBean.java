// Stand-in for the crypto device library (not available here): the parts of a certificate import.
package com.ralvalor.multichip.param;

public class CertBean {
    public final int role;
    public final String pin;
    public final int containerNo;
    public final byte[] signCert;
    public final byte[] encCert;
    /** The encryption private key, SM2-encrypted to the container's signing public key. */
    public final byte[] keyPair;

    private CertBean(int role, String pin, int containerNo, byte[] signCert, byte[] encCert, byte[] keyPair) {
        this.role = role;
        this.pin = pin;
        this.containerNo = containerNo;
        this.signCert = signCert;
        this.encCert = encCert;
        this.keyPair = keyPair;
    }

    public static CertBean createDoubleSM2CertSkf(int role, String pin, int containerNo,
                                                  byte[] signCert, byte[] encCert, byte[] keyPair) {
        return new CertBean(role, pin, containerNo, signCert, encCert, keyPair);
    }
}
