/*
 * Receives a request's outcome: an I/O failure, a flagged JSON response, or another exception.
 */
package com.ralvalor.aircert.net;

import java.io.IOException;

import okhttp3.Call;

public interface RequestCallback {

    void onFailure(Call call, IOException e);
    void onResponse(Call call, boolean response, String json);
    void onException(Exception exception);

}
