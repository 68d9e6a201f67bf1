package com.bravonor.lpa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.esim.EsimRig;

/** An AsyncCallback as the app's screens pass one: keeps the progress steps and how the call ended. */
class Outcome<T> extends AsyncCallback<T> {
    final List<Integer> steps = Collections.synchronizedList(new ArrayList<Integer>());
    private volatile Object mEnd;

    @Override
    public void onProgress(int progress, int total, String msg) {
        steps.add(progress);
    }

    @Override
    public void onFinish(T result) {
        mEnd = result == null ? "finished" : result;
    }

    @Override
    public void onError(int code, String msg) {
        mEnd = code;
    }

    /** The result of onFinish ("finished" for none), or the code of onError. */
    Object await() throws Exception {
        return EsimRig.await(() -> mEnd);
    }
}
