/*
 * Implements the ES10 calls by encoding each request as an ASN.1 node, sending it over a logical
 * channel of the ApduTransmitter and decoding the card's reply. Most methods follow the same
 * sequence inside an RxJava Single: openChannel must return 0, ApduHelper.buildCommands turns the
 * node bytes into commands for transmit, ApduHelper.fetchRemaining produces the response, the
 * channel is closed, and the status word and decoded fields decide between a value and an
 * LpaException. Several operations react to status word 6985 by requesting a new eUICC challenge
 * through getEuiccChallenge and then resubscribing, which runs the whole open-send-close sequence
 * again. The private HexCodec object prepares the iccid and imei arguments for the requests.
 */
package com.bravonor.lpa.euicc

import android.text.TextUtils
import com.elvishew.xlog.Logger
import com.bravonor.asn1.Asn1Decoder
import com.bravonor.asn1.Asn1Node
import com.bravonor.kotlinextension.hexStringToBytes
import com.bravonor.kotlinextension.nibbleSwap
import com.bravonor.kotlinextension.toHexStringNoSpace
import com.bravonor.lpa.ErrorCode
import com.bravonor.lpa.LpaException
import com.bravonor.lpa.LpaInterface
import com.bravonor.lpa.apdu.ApduHelper
import com.bravonor.lpa.apdu.ApduTransmitter
import com.bravonor.lpa.model.ProfileInfo
import com.bravonor.lpa.model.ServerConfig
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Holds no state besides the transmitter and logger; every operation is a cold Single, so nothing
 * reaches the card until it is subscribed, and each resubscription repeats the full exchange.
 */
class EuiccClient(val transmitter: ApduTransmitter) : ES10 {
    /**
     * Used only to note the already-enabled and already-disabled results, which complete normally
     * instead of failing.
     */
    private val logger: Logger = LpaInterface.logger()

    /**
     * Sends a request node with tag 0xbf2e and no children and emits the bytes of child 0x80 of
     * the reply. observeOn(Schedulers.single()) moves the card exchange onto RxJava's shared
     * single-thread scheduler. Besides outside callers, the 6985 handlers of the other methods
     * invoke this before they resubscribe.
     */
    override fun getEuiccChallenge(): Single<ByteArray> = Single.just(Unit)
            .observeOn(Schedulers.single())
            .map {
                // A status other than 0 throws before anything is sent, which ends the Single, so
                // the later doOnSuccess is never reached.
                val status = transmitter.openChannel()
                when (status) {
                    0 -> {
                    }
                    else -> throw LpaException(ErrorCode.INVALID_CARD, "Failed to openChannel: status = $status")
                }
                // The encoded node bytes go through ApduHelper.buildCommands; the next step passes
                // transmit's result to fetchRemaining, which yields the sw1, statusWord and data
                // read afterwards.
                transmitter.transmit(ApduHelper.buildCommands(Asn1Node.Builder(0xbf2e).build().toBytes()))
            }
            .map { ApduHelper.fetchRemaining(transmitter, it) }
            .doOnSuccess { transmitter.closeChannel() }
            .map {
                // sw1 is compared as a two-character hex string; both "90" and "91" count as
                // success here and in every other method of this class.
                if (it.sw1 !in arrayOf("90", "91"))
                    throw LpaException(ErrorCode.GET_EUICC_CHALLENGE_ERROR, "Failed to get euicc challenge")
                // Only the first top-level node of the reply data is decoded, and the next step
                // keeps just its child 0x80.
                Asn1Decoder(it.data).nextNode()
            }.map {
                it.getChild(0x80).asBytes()
            }

    /**
     * Asks the card for notifications filtered by notificationTypes, written as bit-string child
     * 0x81 under tag 0xbf28, and maps each child of the reply's 0xa0 node to a ServerConfig. This
     * chain has no observeOn, so it runs on whichever thread subscribes unless the caller adds a
     * scheduler.
     */
    override fun listNotifications(notificationTypes: Int): Single<out List<ServerConfig>> = Single.just(Unit)
            .map {
                val status = transmitter.openChannel()
                when (status) {
                    0 -> {
                    }
                    else -> throw LpaException(ErrorCode.INVALID_CARD, "Failed to openChannel: status = $status")
                }
                transmitter.transmit(
                        ApduHelper.buildCommands(
                                Asn1Node.Builder(0xbf28)
                                        .addChildAsBits(0x81, notificationTypes)
                                        .build()
                                        .toBytes()
                        )
                )
            }
            .map { ApduHelper.fetchRemaining(transmitter, it) }
            .doOnSuccess { transmitter.closeChannel() }
            .map {
                // A success status word can still carry a failure: a child 0x81 in the decoded
                // node is treated as an error, otherwise the 0xa0 child holds the list.
                if (it.sw1 in arrayOf("90", "91")) {
                    val node = Asn1Decoder(it.data).nextNode()
                    if (node.hasChild(0x81))
                        throw LpaException(ErrorCode.UNDEFINED_CARD_ERROR, "Failed to list notifications")
                    // An 0xa0 node without children yields an empty list, not an error.
                    val result = ArrayList<ServerConfig>()
                    node.getChild(0xa0).getChildren().forEach { itTag ->
                        result.add(ServerConfig(itTag))
                    }
                    result
                } else if (it.statusWord == "6985") {
                    // 6985 is mapped to SW_CONDITION_NOT_SATISFIED, the only error the retry below
                    // acts on; any other status word ends the call.
                    throw LpaException(ErrorCode.SW_CONDITION_NOT_SATISFIED, "condition not satisfied")
                } else {
                    throw LpaException(
                            ErrorCode.UNDEFINED_CARD_ERROR,
                            "Failed to list notifications: sw = ${it.statusWord}"
                    )
                }
            }
            .retry {
                // RxJava's retry(Predicate) resubscribes whenever this returns true, with no count
                // limit: each 6985 triggers a fresh challenge request, awaited with blockingGet on
                // the current thread, and then the whole open-transmit-close sequence again. A
                // failure inside getEuiccChallenge is thrown from the predicate and ends the
                // Single with an error instead of retrying.
                if (it is LpaException && it.error == ErrorCode.SW_CONDITION_NOT_SATISFIED) {
                    getEuiccChallenge().blockingGet()
                    true
                } else {
                    false
                }
            }

    /**
     * Removes the notification whose notification.seqNumber is sent as integer child 0x80 under
     * tag 0xbf30, succeeding when the reply's 0x80 integer is 0 or 1. Unlike the listing calls,
     * 6985 here is raised as SW_CONDITION_NOT_SATISFIED without any retry.
     */
    override fun removeNotification(notification: ServerConfig): Single<Unit> = Single.just(Unit)
            .observeOn(Schedulers.single())
            .map {
                val status = transmitter.openChannel()
                when (status) {
                    0 -> {
                    }
                    else -> throw LpaException(ErrorCode.INVALID_CARD, "Failed to openChannel: status = $status")
                }
                transmitter.transmit(
                        ApduHelper.buildCommands(
                                Asn1Node.Builder(0xbf30)
                                        .addChildAsInteger(0x80, notification.seqNumber)
                                        .build()
                                        .toBytes()
                        )
                )
            }
            .map { ApduHelper.fetchRemaining(transmitter, it) }
            .doOnSuccess { transmitter.closeChannel() }
            .map {
                if (it.sw1 in arrayOf("90", "91")) {
                    // The result code comes from child 0x80 of the decoded reply; for example 1
                    // passes the range check below, while 2 raises UNDEFINED_CARD_ERROR.
                    val status = Asn1Decoder(it.data).nextNode().getChild(0x80).asInteger()

                    if (status !in 0..1)
                        throw LpaException(ErrorCode.UNDEFINED_CARD_ERROR, "Failed to list notifications")
                    Unit
                } else if (it.statusWord == "6985") {
                    throw LpaException(ErrorCode.SW_CONDITION_NOT_SATISFIED, "condition not satisfied")
                } else {
                    throw LpaException(
                            ErrorCode.UNDEFINED_CARD_ERROR,
                            "Failed to list notifications: sw = ${it.statusWord}"
                    )
                }
            }

    /**
     * Enables the profile for iccid: the padded, nibble-swapped ICCID goes into 0x5a inside an
     * 0xa0 child, with boolean child 0x81 set to true, under tag 0xbf31. The reply's 0x80 integer
     * selects the outcome, and 6985 is retried after a new challenge as in listNotifications.
     */
    override fun enableProfile(iccid: String): Single<Unit> = Single.just(Unit)
            .map {
                val status = transmitter.openChannel()
                when (status) {
                    0 -> {
                    }
                    else -> throw LpaException(ErrorCode.INVALID_CARD, "Failed to openChannel: status = $status")
                }
                // Example: a 19-digit iccid is padded to 20 characters by HexCodec.pad, which
                // hexStringToBytes turns into 10 bytes before nibbleSwap is applied and the result
                // is encoded.
                val commands = ApduHelper.buildCommands(
                        Asn1Node.Builder(0xbf31)
                                .addChild(
                                        Asn1Node.Builder(0xa0)
                                                .addChildAsBytes(0x5a, HexCodec.pad(iccid).hexStringToBytes().nibbleSwap())
                                )
                                .addChildAsBoolean(0x81, true)
                                .build()
                                .toBytes()
                )
                // An IndexOutOfBoundsException from transmit or fetchRemaining makes the map
                // return Unit, so the Single succeeds and none of the following lines run.
                val response = try {
                    ApduHelper.fetchRemaining(transmitter, transmitter.transmit(commands))
                } catch (e: IndexOutOfBoundsException) {
                    return@map
                }
                // The channel is closed before the reply is inspected, so a 6985 retry starts
                // again with a new openChannel.
                transmitter.closeChannel()
                if (response.sw1 in arrayOf("90", "91")) {
                    // Result 0 is success and 2 only logs, so both complete normally; 1 maps to
                    // NO_ICCID, while 3, 4, 5 and any other value map to UNDEFINED_CARD_ERROR with
                    // different messages.
                    when (Asn1Decoder(response.data).nextNode().getChild(0x80).asInteger()) {
                        0 -> {
                        }
                        1 -> throw LpaException(ErrorCode.NO_ICCID, "iccid not found")
                        2 -> logger.i("Profile is already enabled, iccid: $iccid")
                        3 -> throw LpaException(ErrorCode.UNDEFINED_CARD_ERROR, "disallowed by policy")
                        4 -> throw LpaException(ErrorCode.UNDEFINED_CARD_ERROR, "wrong profile re enabling")
                        5 -> throw LpaException(ErrorCode.UNDEFINED_CARD_ERROR, "")
                        else -> throw LpaException(ErrorCode.UNDEFINED_CARD_ERROR, "undefined error")
                    }
                } else if (response.statusWord == "0000" || response.statusWord.equals("", ignoreCase = true)) {
                    // a "0000" or empty status word counts as success
                } else if (response.statusWord == "6985") {
                    throw LpaException(ErrorCode.SW_CONDITION_NOT_SATISFIED, "condition not satisfied")
                } else {
                    throw LpaException(
                            ErrorCode.UNDEFINED_CARD_ERROR,
                            "Failed to enable profile: sw = ${response.statusWord}"
                    )
                }
            }
            .retry {
                if (it is LpaException && it.error == ErrorCode.SW_CONDITION_NOT_SATISFIED) {
                    getEuiccChallenge().blockingGet()
                    true
                } else {
                    false
                }
            }

    /**
     * Writes nickname as string child 0x90 next to the padded, nibble-swapped iccid in 0x5a under
     * tag 0xbf29. Built with Single.create, so results go through the emitter; the exception
     * thrown for 6985 is delivered by RxJava as onError and reaches the retry below. A failed
     * openChannel reports UNDEFINED_ERROR, which is not retried.
     */
    override fun setNickname(iccid: String, nickname: String): Single<Unit> = Single.create<Unit> {
        if (transmitter.openChannel() == 0) {
            val nicknameRequestNode = Asn1Node.Builder(0xbf29)
                    .addChildAsBytes(0x5a, HexCodec.pad(iccid).hexStringToBytes().nibbleSwap())
                    .addChildAsString(0x90, nickname)
                    .build()
            val response = transmitter.transmit(ApduHelper.buildCommands(nicknameRequestNode.toBytes()))
            val response1 = ApduHelper.fetchRemaining(transmitter, response)
            transmitter.closeChannel()
            // Any reply with sw1 "90" or "91" counts as success; the reply body is not decoded.
            if (response1.sw1 in arrayOf("90", "91")) {
                it.onSuccess(Unit)
            } else if (response1.statusWord == "6985") {
                throw LpaException(ErrorCode.SW_CONDITION_NOT_SATISFIED, "condition not satisfied")
            } else {
                it.onError(
                        LpaException(
                                ErrorCode.UNDEFINED_CARD_ERROR,
                                "Failed to set nickname, sw = ${response1.statusWord}"
                        )
                )
            }
        } else {
            it.onError(LpaException(ErrorCode.UNDEFINED_ERROR, "Failed to open logic channel"))
        }
    }.retry {
        // Same retry rule as listNotifications: only SW_CONDITION_NOT_SATISFIED leads to a new
        // challenge and a fresh openChannel.
        if (it is LpaException && it.error == ErrorCode.SW_CONDITION_NOT_SATISFIED) {
            getEuiccChallenge().blockingGet()
            true
        } else {
            false
        }
    }

    /**
     * Builds the request from four server-supplied encoded blobs plus a locally built 0xa0 node,
     * sends it under tag 0xbf38 and returns the whole reply body as bytes unless that body reports
     * an error in child 0x81.
     */
    override fun authenticateServer(
            matchingId: String,
            imei: String,
            serverSigned1: ByteArray,
            serverSignature1: ByteArray,
            euiccCiPkId: ByteArray,
            serverCertificate: ByteArray
    ): Single<ByteArray> = Single.just(Unit)
            .observeOn(Schedulers.single())
            .map {
                val status = transmitter.openChannel()
                when (status) {
                    0 -> {
                    }
                    else -> throw LpaException(ErrorCode.INVALID_CARD, "Failed to openChannel: status = $status")
                }
                // deviceInfo is an 0xa1 node whose 0x81 and 0x85 children are both empty; it is
                // nested inside euiccSigned1 below.
                val deviceInfo = Asn1Node.Builder(0xa1)
                        .addChildAsBytes(0x81, byteArrayOf())
                        .addChildAsBytes(0x85, byteArrayOf())
                // imei is packed into exactly 8 bytes by HexCodec.hexToBytes; digits beyond the
                // 16th are ignored, and a shorter string leaves the remaining bytes zero. Example:
                // a 15-digit value gets a trailing 0, becomes 16 digits and fills all 8 bytes.
                val imeiBytes = ByteArray(8)
                HexCodec.hexToBytes(imei, imeiBytes)
                // Only the first 4 of those 8 bytes go into child 0x80 of the inner 0xa1 node; the
                // other 4 are not sent.
                val nonTestingEuicc = ByteArray(4)
                System.arraycopy(imeiBytes, 0, nonTestingEuicc, 0, 4)
                // matchingId is encoded as string child 0x80 and comes before the 0xa1 node.
                val euiccSigned1 = Asn1Node.Builder(0xa0)
                        .addChildAsString(0x80, matchingId)
                        .addChild(
                                Asn1Node.Builder(0xa1)
                                        .addChildAsBytes(0x80, nonTestingEuicc)
                                        .addChild(deviceInfo)
                        )
                // Each of the four input arrays contributes only its first top-level node, and
                // euiccSigned1 is appended after them, so the children keep the order written
                // here.
                val authenticateServerRequestNode = Asn1Node.Builder(0xbf38)
                        .addChild(Asn1Decoder(serverSigned1).nextNode())
                        .addChild(Asn1Decoder(serverSignature1).nextNode())
                        .addChild(Asn1Decoder(euiccCiPkId).nextNode())
                        .addChild(Asn1Decoder(serverCertificate).nextNode())
                        .addChild(euiccSigned1)
                        .build()
                transmitter.transmit(ApduHelper.buildCommands(authenticateServerRequestNode.toBytes()))
            }
            .map { ApduHelper.fetchRemaining(transmitter, it) }
            .doOnSuccess { transmitter.closeChannel() }
            .map {
                // A status word with sw1 other than "90" or "91" becomes AUTHENTICATE_SERVER_ERROR
                // carrying the full status word; 6985 is not retried in this method.
                if (it.sw1 !in arrayOf("90", "91"))
                    throw LpaException(
                            ErrorCode.AUTHENTICATE_SERVER_ERROR,
                            "Failed to authenticate server: sw ${it.statusWord}"
                    )
                it
            }
            .map {
                val node = Asn1Decoder(it.data).nextNode()
                // A child 0x81 in the decoded reply marks a failure, and its integer value is put
                // into the message; otherwise the undecoded response passes on to the next step.
                if (node.hasChild(0x81))
                    throw LpaException(
                            ErrorCode.AUTHENTICATE_SERVER_ERROR,
                            "Failed to authenticate server: status = ${node.getChild(0x81).asInteger()}"
                    )
                it
            }
            .map { it.data.hexStringToBytes() }

    /**
     * Feeds the bound profile package to the card piece by piece within one open channel and
     * returns the first non-empty reply body as the result. The order is: the outer node's head
     * followed by its 0xbf23 child, the whole 0xa0 child, the head of 0xa1, each 0x88 child of
     * 0xa1, the whole 0xa2 child if present, the head of 0xa3, then each 0x86 child of 0xa3.
     */
    override fun loadBoundProfilePackage(boundProfilePackage: ByteArray): Single<ByteArray> = Single.just(Unit)
            .observeOn(Schedulers.single())
            .map {
                // The channel is opened in a step of its own; this map returns Unit and the next
                // map does all the transmitting.
                val status = transmitter.openChannel()
                when (status) {
                    0 -> {
                    }
                    else -> throw LpaException(ErrorCode.INVALID_CARD, "Failed to openChannel: status = $status")
                }
            }
            .map {
                // The 0xbf23, 0xa0, 0xa1 and 0xa3 children are read unconditionally; 0xa2 is the
                // only child checked with hasChild before use.
                val boundProfilePackageNode = Asn1Decoder(boundProfilePackage).nextNode()
                val body = boundProfilePackageNode.getChild(0xbf23)
                val firstSeq = boundProfilePackageNode.getChild(0xa0)
                val seqOf88 = boundProfilePackageNode.getChild(0xa1)
                val nextSeqOf88 = seqOf88.getChildren(0x88)
                val seqOf86 = boundProfilePackageNode.getChild(0xa3)
                val nextSeqOf86 = seqOf86.getChildren(0x86)

                // The outer node's head from getHeadAsHex is concatenated with the 0xbf23 child's
                // hex into one string, converted to bytes and split by buildCommands.
                var rsp = ApduHelper.fetchRemaining(
                        transmitter,
                        transmitter.transmit(
                                ApduHelper.buildCommands(
                                        (boundProfilePackageNode.getHeadAsHex() + body.toHex()).hexStringToBytes()
                                )
                        )
                )
                // Every step follows this pattern: a status word with sw1 other than "90" or "91"
                // closes the channel and throws LOAD_BOUND_PROFILE_PACKAGE_ERROR naming the step,
                // and a success reply with data ends the loading early with that data as the
                // result. Only an empty success reply moves on to the next piece.
                if (rsp.sw1 !in arrayOf("90", "91")) {
                    transmitter.closeChannel()
                    throw LpaException(
                            ErrorCode.LOAD_BOUND_PROFILE_PACKAGE_ERROR,
                            "Failed to load bound profile package (initialiseSecureChannelRequest): sw = ${rsp.statusWord}"
                    )
                } else if (rsp.data.isNotEmpty()) {
                    // return@map leaves the whole lambda and skips every later piece; the
                    // doOnSuccess after this map then closes the channel.
                    return@map rsp.data.hexStringToBytes()
                }

                rsp = ApduHelper.fetchRemaining(
                        transmitter,
                        transmitter.transmit(ApduHelper.buildCommands(firstSeq.toBytes()))
                )
                if (rsp.sw1 !in arrayOf("90", "91")) {
                    transmitter.closeChannel()
                    throw LpaException(
                            ErrorCode.LOAD_BOUND_PROFILE_PACKAGE_ERROR,
                            "Failed to load bound profile package (firstSequenceOf87): sw = ${rsp.statusWord}"
                    )
                } else if (rsp.data.isNotEmpty()) {
                    return@map rsp.data.hexStringToBytes()
                }

                rsp = ApduHelper.fetchRemaining(
                        transmitter,
                        transmitter.transmit(ApduHelper.buildCommands(seqOf88.getHeadAsHex().hexStringToBytes()))
                )
                if (rsp.sw1 !in arrayOf("90", "91")) {
                    transmitter.closeChannel()
                    throw LpaException(
                            ErrorCode.LOAD_BOUND_PROFILE_PACKAGE_ERROR,
                            "Failed to load bound profile package (sequenceOf88 head): sw = ${rsp.statusWord}"
                    )
                } else if (rsp.data.isNotEmpty()) {
                    return@map rsp.data.hexStringToBytes()
                }

                // Because forEach is inline, return@map inside it returns from the enclosing map
                // lambda, not just from the current iteration.
                nextSeqOf88.forEach { itTag ->
                    rsp = ApduHelper.fetchRemaining(
                            transmitter,
                            transmitter.transmit(ApduHelper.buildCommands(itTag.toBytes()))
                    )
                    if (rsp.sw1 !in arrayOf("90", "91")) {
                        transmitter.closeChannel()
                        throw LpaException(
                                ErrorCode.LOAD_BOUND_PROFILE_PACKAGE_ERROR,
                                "Failed to load bound profile package (88 seq): sw = ${rsp.statusWord}"
                        )
                    } else if (rsp.data.isNotEmpty()) {
                        return@map rsp.data.hexStringToBytes()
                    }
                }

                // Example: a package without an 0xa2 child goes straight from the last 0x88 child
                // to the head of 0xa3.
                if (boundProfilePackageNode.hasChild(0xa2)) {
                    rsp = ApduHelper.fetchRemaining(
                            transmitter,
                            transmitter.transmit(
                                    ApduHelper.buildCommands(boundProfilePackageNode.getChild(0xa2).toBytes())
                            )
                    )
                    if (rsp.sw1 !in arrayOf("90", "91")) {
                        transmitter.closeChannel()
                        throw LpaException(
                                ErrorCode.LOAD_BOUND_PROFILE_PACKAGE_ERROR,
                                "Failed to load bound profile package (secondSequenceOf87): sw = ${rsp.statusWord}"
                        )
                    } else if (rsp.data.isNotEmpty()) {
                        return@map rsp.data.hexStringToBytes()
                    }
                }

                rsp = ApduHelper.fetchRemaining(
                        transmitter,
                        transmitter.transmit(ApduHelper.buildCommands(seqOf86.getHeadAsHex().hexStringToBytes()))
                )
                if (rsp.sw1 !in arrayOf("90", "91")) {
                    transmitter.closeChannel()
                    throw LpaException(
                            ErrorCode.LOAD_BOUND_PROFILE_PACKAGE_ERROR,
                            "Failed to load bound profile package (sequenceOf86 head): sw = ${rsp.statusWord}"
                    )
                } else if (rsp.data.isNotEmpty()) {
                    return@map rsp.data.hexStringToBytes()
                }

                // An 0xa3 node without 0x86 children sends nothing more after its head.
                nextSeqOf86.forEach { itTag ->
                    rsp = ApduHelper.fetchRemaining(
                            transmitter,
                            transmitter.transmit(ApduHelper.buildCommands(itTag.toBytes()))
                    )
                    if (rsp.sw1 !in arrayOf("90", "91")) {
                        transmitter.closeChannel()
                        throw LpaException(
                                ErrorCode.LOAD_BOUND_PROFILE_PACKAGE_ERROR,
                                "Failed to load bound profile package (86 seq): sw = ${rsp.statusWord}"
                        )
                    } else if (rsp.data.isNotEmpty()) {
                        return@map rsp.data.hexStringToBytes()
                    }
                }

                // Reaching here means every piece got an empty success reply; the channel is
                // closed and the call fails because no result data came back.
                transmitter.closeChannel()
                throw LpaException(ErrorCode.LOAD_BOUND_PROFILE_PACKAGE_ERROR, "No install result returned")
            }.doOnSuccess { transmitter.closeChannel() }

    /**
     * Sends the request under tag 0xBF21 and returns the reply body as bytes; the children are
     * smdpSigned2, smdpSignature2, the optional hashCc as octet-string child 0x04, then
     * smdpCertificate.
     */
    override fun prepareDownload(
            hashCc: ByteArray?,
            smdpSigned2: ByteArray,
            smdpSignature2: ByteArray,
            smdpCertificate: ByteArray
    ): Single<ByteArray> = Single.just(Unit)
            .observeOn(Schedulers.single())
            .map {
                val status = transmitter.openChannel()
                when (status) {
                    0 -> {
                    }
                    else -> throw LpaException(ErrorCode.INVALID_CARD, "Failed to openChannel: status = $status")
                }
                val prepareDownloadRequestBuilder = Asn1Node.Builder(0xBF21)
                    .addChild(Asn1Decoder(smdpSigned2).nextNode())
                    .addChild(Asn1Decoder(smdpSignature2).nextNode())
                // A null hashCc omits child 0x04 entirely, so the certificate directly follows the
                // signature.
                hashCc?.let { prepareDownloadRequestBuilder.addChildAsBytes(0x04, it) }
                prepareDownloadRequestBuilder.addChild(Asn1Decoder(smdpCertificate).nextNode())
                val prepareDownloadRequestNode = prepareDownloadRequestBuilder.build()
                transmitter.transmit(ApduHelper.buildCommands(prepareDownloadRequestNode.toBytes()))
            }
            .map { ApduHelper.fetchRemaining(transmitter, it) }
            .doOnSuccess { transmitter.closeChannel() }
            .map {
                // Any status word with sw1 other than "90" or "91", 6985 included, becomes
                // PREPARE_DOWNLOAD_ERROR; this method has no retry.
                if (it.sw1 !in arrayOf("90", "91"))
                    throw LpaException(ErrorCode.PREPARE_DOWNLOAD_ERROR, "Failed to prepare download")
                it
            }
            .map {
                val node = Asn1Decoder(it.data).nextNode()
                // As in authenticateServer, child 0x81 of a success reply signals failure, and its
                // integer value is reported in the message.
                if (node.hasChild(0x81))
                    throw LpaException(
                            ErrorCode.PREPARE_DOWNLOAD_ERROR,
                            "Failed to prepare download: status = ${node.getChild(0x81).asInteger()}"
                    )
                it
            }
            .map { it.data.hexStringToBytes() }

    /**
     * Sends an empty 0xbf20 request and, after only the status word check, returns the reply body
     * undecoded as bytes.
     */
    override fun getEuiccInfo1(): Single<ByteArray> = Single.just(Unit)
            .observeOn(Schedulers.single())
            .map {
                val status = transmitter.openChannel()
                when (status) {
                    0 -> {
                    }
                    else -> throw LpaException(ErrorCode.INVALID_CARD, "Failed to openChannel: status = $status")
                }
                transmitter.transmit(ApduHelper.buildCommands(Asn1Node.Builder(0xbf20).build().toBytes()))
            }
            .map { ApduHelper.fetchRemaining(transmitter, it) }
            .doOnSuccess { transmitter.closeChannel() }
            .map {
                if (it.sw1 !in arrayOf("90", "91"))
                    throw LpaException(ErrorCode.GET_EUICC_INFO1_ERROR, "Failed to get euicc info1")
                it
            }.map {
                it.data.hexStringToBytes()
            }

    /**
     * Looks up one notification by seqNumber, sent as integer 0x80 inside an 0xa0 child of tag
     * 0xbf2b, and returns the first child of the reply's 0xa0 node as a ServerConfig. It uses the
     * same 6985 retry as listNotifications.
     */
    override fun retrieveNotification(seqNumber: Int): Single<ServerConfig> = Single.just(Unit)
            .map {
                val status = transmitter.openChannel()
                when (status) {
                    0 -> {
                    }
                    else -> throw LpaException(ErrorCode.INVALID_CARD, "Failed to openChannel: status = $status")
                }
                transmitter.transmit(
                        ApduHelper.buildCommands(
                                Asn1Node.Builder(0xbf2b)
                                        .addChild(Asn1Node.Builder(0xa0).addChildAsInteger(0x80, seqNumber))
                                        .build()
                                        .toBytes()
                        )
                )
            }
            .map { ApduHelper.fetchRemaining(transmitter, it) }
            .doOnSuccess { transmitter.closeChannel() }
            .map {
                if (it.sw1 in arrayOf("90", "91")) {
                    val node = Asn1Decoder(it.data).nextNode()
                    if (node.hasChild(0x81))
                        throw LpaException(ErrorCode.UNDEFINED_CARD_ERROR, "Failed to list notifications")
                    // Only nodes[0] is used and further children are ignored; no children at all
                    // is an error rather than an empty result.
                    val nodes = node.getChild(0xa0).getChildren()
                    if (nodes.isEmpty())
                        throw LpaException(
                                ErrorCode.UNDEFINED_CARD_ERROR,
                                "Failed to retrieve notifications: not found"
                        )
                    ServerConfig(nodes[0])
                } else if (it.statusWord == "6985") {
                    throw LpaException(ErrorCode.SW_CONDITION_NOT_SATISFIED, "condition not satisfied")
                } else {
                    throw LpaException(
                            ErrorCode.UNDEFINED_CARD_ERROR,
                            "Failed to retrieve notifications: sw = ${it.statusWord}"
                    )
                }
            }
            .retry {
                if (it is LpaException && it.error == ErrorCode.SW_CONDITION_NOT_SATISFIED) {
                    getEuiccChallenge().blockingGet()
                    true
                } else {
                    false
                }
            }

    /**
     * Mirrors enableProfile with tag 0xbf32: same padded iccid and boolean 0x81 child, same
     * IndexOutOfBoundsException catch, same status word handling and 6985 retry.
     */
    override fun disableProfile(iccid: String): Single<Unit> = Single.just(Unit)
            .map {
                val status = transmitter.openChannel()
                when (status) {
                    0 -> {
                    }
                    else -> throw LpaException(ErrorCode.INVALID_CARD, "Failed to openChannel: status = $status")
                }
                val commands = ApduHelper.buildCommands(
                        Asn1Node.Builder(0xbf32)
                                .addChild(
                                        Asn1Node.Builder(0xa0)
                                                .addChildAsBytes(0x5a, HexCodec.pad(iccid).hexStringToBytes().nibbleSwap())
                                )
                                .addChildAsBoolean(0x81, true)
                                .build()
                                .toBytes()
                )
                val response = try {
                    ApduHelper.fetchRemaining(transmitter, transmitter.transmit(commands))
                } catch (e: IndexOutOfBoundsException) {
                    return@map
                }
                transmitter.closeChannel()
                if (response.sw1 in arrayOf("90", "91")) {
                    // Unlike enableProfile, result 4 has no case of its own and falls to the
                    // undefined error; 2 is only logged as already disabled.
                    when (Asn1Decoder(response.data).nextNode().getChild(0x80).asInteger()) {
                        0 -> {
                        }
                        1 -> throw LpaException(ErrorCode.NO_ICCID, "iccid not found")
                        2 -> logger.i("Profile is already disabled, iccid: $iccid")
                        3 -> throw LpaException(ErrorCode.UNDEFINED_CARD_ERROR, "disallowed by policy")
                        5 -> throw LpaException(ErrorCode.UNDEFINED_CARD_ERROR, "")
                        else -> throw LpaException(ErrorCode.UNDEFINED_CARD_ERROR, "undefined error")
                    }
                } else if (response.statusWord == "0000" || response.statusWord.equals("", ignoreCase = true)) {
                    // a "0000" or empty status word counts as success
                } else if (response.statusWord == "6985") {
                    throw LpaException(ErrorCode.SW_CONDITION_NOT_SATISFIED, "condition not satisfied")
                } else {
                    throw LpaException(
                            ErrorCode.UNDEFINED_CARD_ERROR,
                            "Failed to disable profile: sw = ${response.statusWord}"
                    )
                }
            }
            .retry {
                if (it is LpaException && it.error == ErrorCode.SW_CONDITION_NOT_SATISFIED) {
                    getEuiccChallenge().blockingGet()
                    true
                } else {
                    false
                }
            }

    /**
     * Lists profiles by sending tag 0xbf2d with an empty 0x5c child and turning each 0xe3 child of
     * the reply's 0xa0 node into a ProfileInfo. It runs on the single scheduler and handles 6985
     * with retryWhen.
     */
    override fun getProfilesInfo(): Single<out List<ProfileInfo>> = Single.just(Unit)
            .observeOn(Schedulers.single())
            .map {
                val status = transmitter.openChannel()
                when (status) {
                    0 -> {
                    }
                    else -> throw LpaException(ErrorCode.INVALID_CARD, "Failed to openChannel: status = $status")
                }
                val profileInfoTag = 0xbf2d
                val profileInfoRequestNode = Asn1Node.Builder(profileInfoTag)
                        .addChildAsBytes(0x5c, byteArrayOf())
                        .build()
                transmitter.transmit(ApduHelper.buildCommands(profileInfoRequestNode.toBytes()))
            }
            .map { ApduHelper.fetchRemaining(transmitter, it) }
            .doOnSuccess { transmitter.closeChannel() }
            .map {
                // 6985 gets its own code so that retryWhen can react to it; any other failing
                // status word ends the call with the code and message given here.
                if (it.sw1 !in arrayOf("90", "91")) {
                    if (it.statusWord == "6985") {
                        throw LpaException(ErrorCode.SW_CONDITION_NOT_SATISFIED, "condition not satisfied")
                    } else {
                        throw LpaException(
                                ErrorCode.LOAD_BOUND_PROFILE_PACKAGE_ERROR,
                                "Failed to get profiles info: sw = ${it.statusWord}"
                        )
                    }
                }
                it
            }
            .map {
                Asn1Decoder(it.data).nextNode()
            }
            .map {
                val result = ArrayList<ProfileInfo>()
                it.getChild(0xa0).getChildren(0xe3)
                        .forEach { itTag ->
                            val iccid = itTag.getChild(0x5a).asBytes().nibbleSwap().toHexStringNoSpace()
                            // 0x9f70 is read without a hasChild check, unlike the three text
                            // fields below, which fall back to an empty string when absent.
                            val profileClass = itTag.getChild(0x9f70).asInteger()
                            val profileName = if (itTag.hasChild(0x92)) itTag.getChild(0x92).asString() else ""
                            val nickname = if (itTag.hasChild(0x90)) itTag.getChild(0x90).asString() else ""
                            val serviceProvider = if (itTag.hasChild(0x91)) itTag.getChild(0x91).asString() else ""
                            result.add(
                                    ProfileInfo(iccid, profileClass, profileName, nickname, serviceProvider)
                            )
                        }
                result
            }
            // This chain runs on the single scheduler, so the challenge is awaited, not blocked on.
            .retryWhen { errors ->
                errors.flatMapSingle {
                    // Each SW_CONDITION_NOT_SATISFIED error is replaced by a getEuiccChallenge()
                    // Single, and when that succeeds retryWhen resubscribes; if the challenge
                    // fails or the error is of another kind, the error terminates the call.
                    if (it is LpaException && it.error == ErrorCode.SW_CONDITION_NOT_SATISFIED) getEuiccChallenge() else Single.error(it)
                }
            }

    /**
     * Deletes the profile whose padded, nibble-swapped iccid sits in 0x5a directly under tag
     * 0xbf33, with no 0xa0 wrapper or 0x81 flag; reply result 0 is the only success code.
     */
    override fun deleteProfile(iccid: String): Single<Unit> = Single.just(Unit)
            .map {
                val status = transmitter.openChannel()
                when (status) {
                    0 -> {
                    }
                    else -> throw LpaException(ErrorCode.INVALID_CARD, "Failed to openChannel: status = $status")
                }
                val commands = ApduHelper.buildCommands(
                        Asn1Node.Builder(0xbf33)
                                .addChildAsBytes(0x5a, HexCodec.pad(iccid).hexStringToBytes().nibbleSwap())
                                .build()
                                .toBytes()
                )
                val response = try {
                    ApduHelper.fetchRemaining(transmitter, transmitter.transmit(commands))
                } catch (e: IndexOutOfBoundsException) {
                    return@map
                }
                transmitter.closeChannel()
                if (response.sw1 in arrayOf("90", "91")) {
                    when (Asn1Decoder(response.data).nextNode().getChild(0x80).asInteger()) {
                        0 -> {
                        }
                        1 -> throw LpaException(ErrorCode.NO_ICCID, "iccid not found")
                        // Result 2 is an error here rather than a log line as in enable and
                        // disable, and any value above 3 falls to the undefined error.
                        2 -> throw LpaException(ErrorCode.UNDEFINED_CARD_ERROR, "profile not in disable state")
                        3 -> throw LpaException(ErrorCode.UNDEFINED_CARD_ERROR, "disallowed by policy")
                        else -> throw LpaException(ErrorCode.UNDEFINED_CARD_ERROR, "undefined error")
                    }
                } else if (response.statusWord == "0000") {
                    // a "0000" status word counts as success
                } else if (response.statusWord == "6985") {
                    throw LpaException(ErrorCode.SW_CONDITION_NOT_SATISFIED, "condition not satisfied")
                } else {
                    // Unlike enable and disable, an empty status word is not accepted as success
                    // and ends up in this branch.
                    throw LpaException(
                            ErrorCode.UNDEFINED_CARD_ERROR,
                            "Failed to delete profile: sw = ${response.statusWord}"
                    )
                }
            }
            .retry {
                if (it is LpaException && it.error == ErrorCode.SW_CONDITION_NOT_SATISFIED) {
                    getEuiccChallenge().blockingGet()
                    true
                } else {
                    false
                }
            }

    /**
     * Reads the EID with tag 0xbf3e and an empty 0x5c child and returns child 0x5a as hex, without
     * the nibbleSwap used for ICCIDs; 6985 is handled by retryWhen as in getProfilesInfo.
     */
    override fun getEid(): Single<String> = Single.just(Unit)
            .observeOn(Schedulers.single())
            .map {
                val status = transmitter.openChannel()
                when (status) {
                    0 -> {
                    }
                    else -> throw LpaException(ErrorCode.INVALID_CARD, "Failed to openChannel: status = $status")
                }
                val eidTag = 0xbf3e
                val eidRequestNode = Asn1Node.Builder(eidTag)
                        .addChildAsBytes(0x5c, byteArrayOf())
                        .build()
                transmitter.transmit(ApduHelper.buildCommands(eidRequestNode.toBytes()))
            }
            .map { ApduHelper.fetchRemaining(transmitter, it) }
            .doOnSuccess { transmitter.closeChannel() }
            .map {
                if (it.sw1 !in arrayOf("90", "91")) {
                    if (it.statusWord == "6985") {
                        throw LpaException(ErrorCode.SW_CONDITION_NOT_SATISFIED, "condition not satisfied")
                    } else {
                        throw LpaException(
                                ErrorCode.UNDEFINED_CARD_ERROR,
                                "Failed to get eid: sw = ${it.statusWord}"
                        )
                    }
                }
                it
            }
            .map {
                Asn1Decoder(it.data).nextNode()
            }
            .map {
                it.getChild(0x5a).asBytes().toHexStringNoSpace()
            }
            // This chain runs on the single scheduler, so the challenge is awaited, not blocked on.
            .retryWhen { errors ->
                errors.flatMapSingle {
                    if (it is LpaException && it.error == ErrorCode.SW_CONDITION_NOT_SATISFIED) getEuiccChallenge() else Single.error(it)
                }
            }

    /**
     * Digit-string helpers for the requests above: pad prepares ICCIDs for hexStringToBytes, and
     * hexToBytes packs the IMEI.
     */
    private object HexCodec {
        // pads a non-empty value shorter than 20 characters with trailing 'F's
        fun pad(iccid: String): String = if (TextUtils.isEmpty(iccid) || iccid.length >= 20)
            iccid
        else
            iccid + String(CharArray(20 - iccid.length)).replace('\u0000', 'F')

        // writes each pair of hex digits into one byte, low digit first
        fun hexToBytes(hex: String, array: ByteArray) {
            // An odd length gets a trailing "0" so every byte gets two digits. Example: "123"
            // becomes "1230", giving bytes 0x21 and 0x03.
            val adjustedHex = if (hex.length % 2 != 0) hex + "0" else hex
            var index = 0
            // The loop stops at the shorter of the array's capacity in digits and the string, so
            // extra digits are dropped and unused array bytes keep their prior values.
            for (i in 0 until Math.min(array.size * 2, adjustedHex.length) step 2) {
                array[index++] = ((nibbleOf(adjustedHex[i + 1]).toInt() shl 4) or nibbleOf(adjustedHex[i]).toInt()).toByte()
            }
        }

        /**
         * Any character outside 0-9, A-F and a-f counts as 0 instead of raising an error.
         */
        private fun nibbleOf(x: Char): Byte = when (x) {
            in '0'..'9' -> (x - '0').toByte()
            in 'A'..'F' -> (x - 'A' + 10).toByte()
            in 'a'..'f' -> (x - 'a' + 10).toByte()
            else -> 0
        }
    }

}
