package com.ralvalor.aircert.net_bean;

/**
 * The server's reply to a request it refuses: one of ApplyErrorCode's codes and a message.
 */
public class BaseErrorResponse {
    private String errCode;
    private String message;

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
