/*
 * Carries the two strings sig and dn through plain setters and getters, and toString prints both
 * values in single quotes.
 */
package com.ralvalor.aircert.sdk.bean;

public class AuthResut {
    private String sig;
    private String dn;

    public void setSig(String sig) {
        this.sig = sig;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getSig() {
        return sig;
    }

    public String getDn() {
        return dn;
    }

    @Override
    public String toString() {
        return "AuthResut{" +
                "sig='" + sig + '\'' +
                ", dn='" + dn + '\'' +
                '}';
    }
}
