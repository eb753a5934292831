package com.ralvalor.aircert.net_bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONType;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * Every subclass reports its content type as JSON in UTF-8, and writes itself as that JSON
 * (RequestBody's own properties left out).
 */
@JSONType(ignores = {"isDuplex", "isOneShot"})
public class BaseRequest extends RequestBody {
    @Override
    public MediaType contentType() {
        return MediaType.parse("application/json; charset=utf-8");
    }

    @Override
    public void writeTo(BufferedSink bufferedSink) throws IOException {
        bufferedSink.writeUtf8(JSON.toJSONString(this));
    }
}
