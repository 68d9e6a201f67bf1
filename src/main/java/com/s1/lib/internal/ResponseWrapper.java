package com.s1.lib.internal;

import com.google.gson.Gson;
import com.s1.lib.request.BaseResponse;

import java.lang.reflect.Type;

/**
 * Turns a response into what the callback gets: the body (as a String or parsed into glass), or
 * a ServerError for a transport error, a status other than 200 or a body that doesn't parse. Never
 * null, since the main-thread code logs object.toString().
 */
public class ResponseWrapper {
    private final BaseResponse mResponse;

    public ResponseWrapper(BaseResponse response) {
        mResponse = response;
    }

    public Object asObject(Type glass) {
        if (mResponse.getException() != null) {
            return new ServerError(-1, String.valueOf(mResponse.getException()));
        }
        String body = mResponse.getBody();
        if (mResponse.getStatusCode() != 200 || body == null) {
            return new ServerError(mResponse.getStatusCode(), body);
        }
        if (glass == String.class) {
            return body;
        }
        try {
            Object object = new Gson().fromJson(body, glass);
            return object != null ? object : new ServerError(200, "empty body");
        } catch (RuntimeException e) {
            return new ServerError(200, String.valueOf(e));
        }
    }
}
