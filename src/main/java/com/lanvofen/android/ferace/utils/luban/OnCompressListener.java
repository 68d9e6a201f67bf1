/*
 * Callbacks for a compression run: its start, the output file, or its failure.
 */
package com.lanvofen.android.ferace.utils.luban;

import java.io.File;

public interface OnCompressListener {

    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
