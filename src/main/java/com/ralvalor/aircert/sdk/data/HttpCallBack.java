/*
 * Receives an async request's parsed result, or a failure with a numeric type code.
 */
package com.ralvalor.aircert.sdk.data;

public interface HttpCallBack<T> {

    void onSuccessResponse(T response);

    void onException(int type, Exception ex);

}
