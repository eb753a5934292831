/*
 * Reply of CertService's apply call, filled by fastjson through the cert setter.
 */
package com.ralvalor.aircert.response;

/**
 * 申请证书的回应实体：cert 为 "签名证书#加密证书#密钥对#项目标签"
 */
public class ApplyCertResponse {
    private String cert;

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }
}
