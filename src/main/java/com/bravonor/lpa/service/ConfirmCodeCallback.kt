/*
 * Bridges the confirmation-code dialog to an RxJava Single: confirming emits the entered code, and
 * cancelling fails it with a USER_CANCEL LpaException.
 */
package com.bravonor.lpa.service

import com.bravonor.lpa.ErrorCode
import com.bravonor.lpa.LpaException
import com.bravonor.lpa.ui.CodeInputCallback
import io.reactivex.SingleEmitter

class ConfirmCodeCallback internal constructor(
    private val emitter: SingleEmitter<String>
) : CodeInputCallback {

    override fun onConfirm(confirmCode: String) {
        emitter.onSuccess(confirmCode)
    }

    override fun onCancel() {
        emitter.onError(LpaException(ErrorCode.USER_CANCEL, "Canceled by user"))
    }
}
