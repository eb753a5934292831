/*
 * Carries parsed X.509 certificate details as public fields, filled in by
 * DeviceWrapper.readBytesToCert; it is Serializable, toString prints every field, and the two
 * getters format the validity bounds.
 */
package com.ralvalor.aircert.device;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class CertDetailInfo implements Serializable {
    public String  subjectCn = "";
    public String  issuerCn = "";
    public String  subjectOrg = "";
    public String  issuerOrg = "";
    public String  sn = "";
    public String  indate = "";
    /**
     * Final and always 0, so toString always reports ctnNo=0.
     */
    private final int ctnNo = 0;//int 容器号
    public String  alg = ""; //证书算法
    /**
     * Two-byte certificate file ID; readBytesToCert copies exactly the first two bytes of the FID
     * into it.
     */
    public byte[]  certId = new byte[2];// 证书ID
    public int[ ]  certLen = new int[1]; //证书内容长度
    public int ver = 0;//证书版本

    public Date  notBefore = null ;
    public Date  notAfter = null ;


    @Override
    public String toString() {
        return "{" +
                "subjectCn='" + subjectCn + '\'' +
                ",issuerCn='" + issuerCn + '\'' +
                ",subjectOrg='" + subjectOrg + '\'' +
                ",issuerOrg='" + issuerOrg + '\'' +
                ",sn='" + sn + '\'' +
                ",indate='" + indate + '\'' +
                ",notBefore='" + notBefore + '\'' +
                ",notAfter='" + notAfter + '\'' +
                ",ctnNo=" + ctnNo +
                ",alg='" + alg + '\'' +
                ",ver='" + ver + '\'' +
                ",certId=" + Arrays.toString(certId) +
                ",certLen=" + Arrays.toString(certLen) +
                '}';
    }

    /**
     * Builds a new formatter on each call and uses the default time zone; notBefore must be set
     * first, because it starts as null.
     */
    public String getNotBefore(){
        SimpleDateFormat formatterValid = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        return formatterValid.format(notBefore);
    }
    public String getNotAfter(){
        SimpleDateFormat formatterValid = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        return formatterValid.format(notAfter);
    }

}
