/*
 * A mutable bean whose string fields start as "" rather than null, so a getter returns "" for a
 * field never set. The arrays are allocated up front, and the dates stay null until set.
 */
package com.ralvalor.aircert.sdk.bean;

import java.util.Date;

/**
 * A certificate's details, read from a card or as the server reports an issued one.
 */
public class CertDetailInfoBean {
    private String subjectCn = "";
    private String issuerCn = "";
    private String subjectOrg = "";
    private String issuerOrg = "";
    private String sn = "";
    private String indate = "";
    private String alg = "";
    /**
     * Defaults to 0 until setVer is called.
     */
    private int ver;
    private byte[] certId = new byte[2];
    /**
     * A one-element int array, the shape used for length out-parameters. setCertLen replaces the
     * array reference rather than its contents.
     */
    private int[] certLen = new int[1];
    private Date notBefore;
    private Date notAfter;

    public String getSubjectCn() {
        return subjectCn;
    }

    public void setSubjectCn(String subjectCn) {
        this.subjectCn = subjectCn;
    }

    public String getIssuerCn() {
        return issuerCn;
    }

    public void setIssuerCn(String issuerCn) {
        this.issuerCn = issuerCn;
    }

    public void setSubjectOrg(String subjectOrg) {
        this.subjectOrg = subjectOrg;
    }

    public void setIssuerOrg(String issuerOrg) {
        this.issuerOrg = issuerOrg;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setIndate(String indate) {
        this.indate = indate;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    /**
     * Returns the field's own two-byte array, not a copy, so a caller can fill the ID in place.
     */
    public byte[] getCertId() {
        return certId;
    }

    public void setCertLen(int[] certLen) {
        this.certLen = certLen;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }
}
