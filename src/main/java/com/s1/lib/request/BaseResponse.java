package com.s1.lib.request;

/** What came back: the HTTP status and body, or the exception that stopped the request. */
public class BaseResponse {
    private int mStatusCode = -1;
    private String mBody;
    private Throwable mException;

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public Throwable getException() {
        return mException;
    }

    public void setException(Throwable exception) {
        mException = exception;
    }
}
