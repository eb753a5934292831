// Stand-in for the https module (not available here): what HttpClientManager builds a client from.
package com.ralvalor.https.module.bean;

import java.io.InputStream;

public class HttpsParam {
    private boolean supportHttps;
    private char[] serverCertAccessPwd;
    private InputStream serverCertInputStream;

    public boolean isSupportHttps() {
        return supportHttps;
    }

    public void setSupportHttps(boolean supportHttps) {
        this.supportHttps = supportHttps;
    }

    public char[] getServerCertAccessPwd() {
        return serverCertAccessPwd;
    }

    public void setServerCertAccessPwd(char[] serverCertAccessPwd) {
        this.serverCertAccessPwd = serverCertAccessPwd;
    }

    public InputStream getServerCertInputStream() {
        return serverCertInputStream;
    }

    public void setServerCertInputStream(InputStream serverCertInputStream) {
        this.serverCertInputStream = serverCertInputStream;
    }
}
