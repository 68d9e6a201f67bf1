package com.s1.lib.internal;

/** Why a request failed: the HTTP status (or -1 when none came back) and a message. */
public class ServerError {
    public int code;
    public String message;

    public ServerError() {
        this(-1, null);
    }

    public ServerError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ServerError{code=" + code + ", message=" + message + "}";
    }
}
