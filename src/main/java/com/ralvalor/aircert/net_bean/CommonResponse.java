package com.ralvalor.aircert.net_bean;

/**
 * The server's common reply: a result code and a message.
 */
public class CommonResponse {
    private String result;
    private String message;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
