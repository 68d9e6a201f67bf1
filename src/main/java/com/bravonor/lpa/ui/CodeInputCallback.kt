package com.bravonor.lpa.ui

/** What the user answered in ConfirmCodeDialogActivity: exactly one of the two is called. */
interface CodeInputCallback {
    fun onConfirm(confirmCode: String)
    fun onCancel()
}
