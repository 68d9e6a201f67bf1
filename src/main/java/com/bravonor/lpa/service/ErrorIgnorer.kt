/*
 * Maps any Throwable to Unit, so onErrorReturn can turn a failed Unit stream into a success.
 */
package com.bravonor.lpa.service

import io.reactivex.functions.Function

internal object ErrorIgnorer : Function<Throwable, Unit> {

    override fun apply(t: Throwable) {
        ignoreError(t)
    }

    private fun ignoreError(t: Throwable) {
        // ignore error
    }
}
