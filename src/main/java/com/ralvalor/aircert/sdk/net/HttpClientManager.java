/*
 * Holds one shared OkHttp client and builds JSON POST requests to the configured server address
 * plus a path. initRequest only builds the request, so the caller sends it, for example through
 * getHttpClient.
 */
package com.ralvalor.aircert.sdk.net;

import com.ralvalor.aircert.sdk.AirCertSdk;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The SDK's HTTP client; requests go to the server address of the SDK's config.
 */
public class HttpClientManager {
    private static final HttpClientManager manager = new HttpClientManager();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final OkHttpClient httpClient = new OkHttpClient();

    public static HttpClientManager getInstance() {
        return manager;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * The server URL is read on every call and joined to path by plain string concatenation, so
     * the slash between them must come from one of the two.
     */
    public static Request initRequest(String path, String json) {
        return new Request.Builder()
                .url(AirCertSdk.getsInstance().getAirCertConfig().getServerUrl() + path)
                .post(RequestBody.create(json, JSON))
                .build();
    }
}
