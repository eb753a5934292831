/*
 * Builds one shared OkHttpClient with HTTPS, using a trust store read from a raw resource and a
 * password from AppConfig, and hands it to callers. initOkHttpClient must run first, or
 * getOkHttpClient returns null. Later calls reuse the stored client.
 */
package com.ralvalor.aircert.net;

import android.content.Context;

import com.ralvalor.aircert.common.R;
import com.ralvalor.aircert.config.AppConfig;
import com.ralvalor.https.module.HttpClientManager;
import com.ralvalor.https.module.bean.HttpsParam;

import okhttp3.OkHttpClient;

public class HttpClientHelper {

    private static OkHttpClient okHttpClient = null;

    /**
     * 初始化支持 https 的 OkHttpClient，仅在尚未创建时创建
     */
    public static void initOkHttpClient(Context context) {
        if (okHttpClient == null) {
            HttpsParam httpsParam = generateHttpsParam(context);
            try {
                okHttpClient = HttpClientManager.getInstance().createHttpClient(httpsParam);
            } catch (Exception e) {
                // On failure the field stays null, so getOkHttpClient returns null and the next
                // initOkHttpClient call tries again.
                e.printStackTrace();
            }
        }

    }

    public static OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    private static HttpsParam generateHttpsParam(Context context) {
        HttpsParam httpsParam = new HttpsParam();
        httpsParam.setSupportHttps(true);
        httpsParam.setServerCertAccessPwd(AppConfig.getInstance().getBksVerifyCode().toCharArray());
        httpsParam.setServerCertInputStream(context.getResources().openRawResource(R.raw.truststore));
        return httpsParam;
    }
}
