/*
 * Requests a certificate for a phone number over HTTP and passes the outcome to an HttpCallBack.
 * The call is queued on the shared OkHttp client, so applyCert returns at once and the callback
 * runs later on an OkHttp worker thread.
 */
package com.ralvalor.aircert.sdk.data;

import com.alibaba.fastjson.JSON;
import com.ralvalor.aircert.sdk.bean.CertDetailInfoBean;
import com.ralvalor.aircert.sdk.net.HttpClientManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class CertRepository {

    /*******************   HTTP   ********************/

    /**
     * 证书申请
     *
     * @param phone    手机号
     * @param callBack 回调
     */
    public static void applyCert(String phone, HttpCallBack<CertDetailInfoBean> callBack) {
        JSONObject params = new JSONObject();
        try {
            // If put fails, the error is only printed and the request is still sent with whatever
            // params holds.
            params.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Request request = HttpClientManager.initRequest("/airIssue-api/v1/cert/application", params.toString());

        HttpClientManager.getInstance().getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, IOException e) {
                if (callBack != null) {
                    // Type 1 marks a transport failure such as no connection or a timeout, where
                    // no response was received.
                    callBack.onException(1, e);
                }
            }

            @Override
            public void onResponse(@NotNull Call call, Response response) throws IOException {
                // A 2xx body holds the issued certificate's details; any other is the server's
                // error, type 2.
                String body = response.body().string();
                // The body is read before this check, so it is consumed even when no callback is
                // given.
                if (callBack == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    // fastjson maps the JSON body straight onto CertDetailInfoBean's fields.
                    callBack.onSuccessResponse(JSON.parseObject(body, CertDetailInfoBean.class));
                } else {
                    callBack.onException(2, new Exception(body));
                }
            }
        });
    }

}
