package com.lanvofen.commcenter.service;

import com.lanvofen.commcenter.protocol.ReciveMsg;

import java.util.List;

/** Receives the pushed messages (on the main thread), or why the push channel stopped. */
public interface ResultListener {
    void onResultSuccess(List<ReciveMsg> data);

    void onResultFeilad(String errorInfo);
}
