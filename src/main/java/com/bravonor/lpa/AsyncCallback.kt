/*
 * Callback base for asynchronous work: only onFinish must be overridden, while the progress and
 * error hooks default to doing nothing.
 */
package com.bravonor.lpa

import android.support.annotation.Keep

@Keep
abstract class AsyncCallback<in T> {
    open fun onProgress(progress: Int, total: Int, msg: String?) {}
    abstract fun onFinish(result: @UnsafeVariance T?)
    open fun onError(code: Int, msg: String?) {}
}
