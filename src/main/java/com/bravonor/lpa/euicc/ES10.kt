/*
 * Declares the card operations the program calls, each returning an RxJava Single: challenge and
 * info reads, server authentication, download preparation and loading, notification handling, and
 * profile management by ICCID.
 */
package com.bravonor.lpa.euicc

import android.support.annotation.Keep
import com.bravonor.lpa.model.ProfileInfo
import com.bravonor.lpa.model.ServerConfig
import io.reactivex.Single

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

    fun getEuiccChallenge(): Single<ByteArray>
    fun getEuiccInfo1(): Single<ByteArray>
    fun authenticateServer(matchingId: String, imei: String, serverSigned1: ByteArray, serverSignature1: ByteArray,
                           euiccCiPkId: ByteArray, serverCertificate: ByteArray): Single<ByteArray>
    /**
     * hashCc is the only nullable argument here, so callers may pass null for it.
     */
    fun prepareDownload(hashCc: ByteArray?, smdpSigned2: ByteArray, smdpSignature2: ByteArray, smdpCertificate: ByteArray): Single<ByteArray>
    fun loadBoundProfilePackage(boundProfilePackage: ByteArray): Single<ByteArray>
    fun listNotifications(notificationTypes: Int): Single<out List<ServerConfig>>
    fun retrieveNotification(seqNumber: Int): Single<ServerConfig>
    /**
     * Removal takes the ServerConfig itself, whose seqNumber returns the same value as its id.
     */
    fun removeNotification(notification: ServerConfig): Single<Unit>
    fun getProfilesInfo(): Single<out List<ProfileInfo>>
    fun enableProfile(iccid: String): Single<Unit>
    fun disableProfile(iccid: String): Single<Unit>
    fun deleteProfile(iccid: String): Single<Unit>
    fun setNickname(iccid: String, nickname: String): Single<Unit>
    fun getEid(): Single<String>

    companion object
}
