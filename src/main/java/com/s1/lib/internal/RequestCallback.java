package com.s1.lib.internal;

/** The answer to a request, delivered on the main thread: the reply, or the error that stopped it. */
public interface RequestCallback {
    void onSuccess(Object object);

    void onFail(ServerError error);
}
