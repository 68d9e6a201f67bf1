/*
 * Shows a password-style text field in a dialog and passes the typed code, or a cancel, to the
 * callback stored by setCodeCallback. OK, Cancel, dismissing the dialog and finishing the activity
 * all go through answer.
 */
package com.bravonor.lpa.ui

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import com.hoinnet.android.cmcc.wear.R

/**
 * Asks the user for the confirmation code the SM-DP+ requires for a download. The download waits
 * on the callback, so every way out of this screen answers it once.
 */
class ConfirmCodeDialogActivity : Activity() {
    private var mDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        input.setHint(R.string.lpa_confirm_code_hint)
        mDialog = AlertDialog.Builder(this)
                .setTitle(R.string.lpa_confirm_code_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ -> answer { it.onConfirm(input.text.toString()) } }
                .setNegativeButton(android.R.string.cancel) { _, _ -> answer { it.onCancel() } }
                .setOnCancelListener { answer { it.onCancel() } }
                .show()
    }

    override fun onDestroy() {
        mDialog?.dismiss()
        // Runs only when the activity is really closing; a destroy for recreation keeps the
        // callback for the new instance.
        if (isFinishing) answer { it.onCancel() }
        super.onDestroy()
    }

    private fun answer(action: (CodeInputCallback) -> Unit) {
        // The callback is taken and cleared before it is called, so only the first answer reaches
        // it: OK followed by onDestroy calls onConfirm once and never onCancel. With no stored
        // callback, answer returns at once and does not finish.
        val callback = sCallback ?: return
        sCallback = null
        action(callback)
        finish()
    }

    companion object {
        /**
         * Static, so it can be set before the activity starts, and it outlives a recreated
         * instance.
         */
        private var sCallback: CodeInputCallback? = null

        @JvmStatic
        fun setCodeCallback(callback: CodeInputCallback) {
            sCallback = callback
        }
    }
}
