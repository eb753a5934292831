package com.ralvalor.aircert.net;

import com.ralvalor.aircert.net_bean.BaseErrorResponse;

import java.io.IOException;

import okhttp3.Call;

/**
 * http 访问回调接口
 */
public interface HttpResponseCallBack<T> {

    /**
     * 业务成功回调
     */
    void onSuccessfulResponse(Call call, T response);

    /**
     * 业务失败回调
     */
    void onFailResponse(Call call, BaseErrorResponse response);

    /**
     * 访问错误回调
     */
    void onIoException(Call call, IOException e);

    /**
     * 其他异常回调
     */
    void onOtherException(Exception e);

}
