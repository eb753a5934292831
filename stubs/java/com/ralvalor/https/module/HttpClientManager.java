// Stand-in for the https module (not available here): builds the OkHttpClient, trusting for https
// the certificates of the BKS truststore it is given.
package com.ralvalor.https.module;

import com.ralvalor.https.module.bean.HttpsParam;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class HttpClientManager {
    private static final HttpClientManager manager = new HttpClientManager();

    public static HttpClientManager getInstance() {
        return manager;
    }

    public OkHttpClient createHttpClient(HttpsParam param) throws Exception {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (param.isSupportHttps()) {
            KeyStore trustStore = KeyStore.getInstance("BKS", new BouncyCastleProvider());
            try (InputStream in = param.getServerCertInputStream()) {
                trustStore.load(in, param.getServerCertAccessPwd());
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trustStore);
            X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new X509TrustManager[]{trustManager}, null);
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        }
        return builder.build();
    }
}
