/*
 * Each of the four public calls pairs a path suffix with its reply class and hands both to post,
 * which builds the request and enqueues it on the shared OkHttp client. The OkHttp callback reads
 * and closes the response. An inner RequestCallback then parses the body and picks
 * onSuccessfulResponse, onFailResponse, onIoException or onOtherException. These outcomes,
 * including a failure before sending, reach the caller through the one main-looper handler. post
 * returns without waiting for the reply.
 */
package com.ralvalor.aircert.net;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.ralvalor.aircert.config.AppConfig;
import com.ralvalor.aircert.net_bean.BaseErrorResponse;
import com.ralvalor.aircert.net_bean.BaseRequest;
import com.ralvalor.aircert.request.ApplyCertRequest;
import com.ralvalor.aircert.request.GetDNRequest;
import com.ralvalor.aircert.request.QueryStateRequest;
import com.ralvalor.aircert.request.UploadErrorRequest;
import com.ralvalor.aircert.response.ApplyCertResponse;
import com.ralvalor.aircert.response.GetDNResponse;
import com.ralvalor.aircert.response.QueryStateResponse;
import com.ralvalor.aircert.response.UploadErrorReponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The certificate server's calls. Each posts its request as JSON to the server address from
 * AppConfig, with the card number in the header "cardNum"; the reply reaches the callback on the
 * main thread.
 */
public class CertService {
    /**
     * The full URL is the server URL, then this prefix, then the call's suffix; for example, getDN
     * posts to <serverUrl>/airIssue-api/v1/cert/dn.
     */
    private static final String CERT_PATH = "/airIssue-api/v1/cert/";
    /**
     * Bound to the main looper, so it can be created on any thread and the callbacks posted
     * through it run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void getDN(GetDNRequest request, String cardNum, HttpResponseCallBack<GetDNResponse> callBack) {
        post("dn", request, cardNum, GetDNResponse.class, callBack);
    }

    public void applyCert(ApplyCertRequest request, String cardNum, HttpResponseCallBack<ApplyCertResponse> callBack) {
        post("apply", request, cardNum, ApplyCertResponse.class, callBack);
    }

    public void uploadError(UploadErrorRequest request, String cardNum, HttpResponseCallBack<UploadErrorReponse> callBack) {
        post("error", request, cardNum, UploadErrorReponse.class, callBack);
    }

    public void queryState(QueryStateRequest request, String cardNum, HttpResponseCallBack<QueryStateResponse> callBack) {
        post("state", request, cardNum, QueryStateResponse.class, callBack);
    }

    private <T> void post(String path, BaseRequest body, String cardNum, Class<T> type, HttpResponseCallBack<T> callBack) {
        RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> callBack.onIoException(call, e));
            }

            @Override
            public void onResponse(Call call, boolean response, String json) {
                // A 2xx body is the call's own reply; any other status carries a BaseErrorResponse.
                try {
                    if (response) {
                        // Parsing runs on the OkHttp thread, and malformed JSON throws here. The
                        // error is then reported through onOtherException instead of a reply.
                        T reply = JSON.parseObject(json, type);
                        handler.post(() -> callBack.onSuccessfulResponse(call, reply));
                    } else {
                        BaseErrorResponse reply = JSON.parseObject(json, BaseErrorResponse.class);
                        handler.post(() -> callBack.onFailResponse(call, reply));
                    }
                } catch (Exception e) {
                    onException(e);
                }
            }

            @Override
            public void onException(Exception exception) {
                handler.post(() -> callBack.onOtherException(exception));
            }
        };
        // A failure while building the request, such as a malformed server URL, never reaches the
        // network and goes to onOtherException.
        try {
            Request request = new Request.Builder()
                    .url(AppConfig.getInstance().getServerUrl() + CERT_PATH + path)
                    .header("cardNum", cardNum == null ? "" : cardNum)
                    .post(body)
                    .build();
            HttpClientHelper.getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    requestCallback.onFailure(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Try-with-resources closes the response after the whole body is read into a
                    // string. An IOException while reading is reported like a network failure.
                    try (Response reply = response) {
                        // isSuccessful is true only for codes 200 to 299, so a 404 takes the
                        // BaseErrorResponse branch.
                        requestCallback.onResponse(call, reply.isSuccessful(), reply.body().string());
                    } catch (IOException e) {
                        requestCallback.onFailure(call, e);
                    }
                }
            });
        } catch (Exception e) {
            requestCallback.onException(e);
        }
    }
}
