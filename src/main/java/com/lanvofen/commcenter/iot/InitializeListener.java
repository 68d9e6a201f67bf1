package com.lanvofen.commcenter.iot;

/** Told whether HoinIOT.initialize reached the IoT server. */
public interface InitializeListener {
    void onInitializeSuccess();

    void onInitializeFailure();
}
