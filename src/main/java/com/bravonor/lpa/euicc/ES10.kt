package com.bravonor.lpa.euicc

import android.support.annotation.Keep

@Suppress("EnumEntryName")
interface ES10 {
    @Keep
    @Suppress("UNUSED")
    enum class CancelSessionReason constructor(val code: Int) {
        END_USER_REJECTION(0),
        POSTPONED(1),
        TIMEOUT(2),
        PPR_NOT_ALLOWED(3),
        METADATA_MISMATCH(4),
        LOAD_BPP_EXECUTION_ERROR(5),
        UNDEFINED_REASON(127)
    }

    companion object
}
