/*
 * Bound Android service that exposes eUICC card operations and drives the ES9+ profile download.
 * Simple profile calls pass straight through to the EuiccClient as Singles. downloadProfile parses
 * an activation code and chains card calls with SM-DP+ HTTP calls from createEs9Client, carrying
 * the challenge, transaction id and iccid between steps in local variables. Progress, errors and
 * completion go out as local broadcasts instead of return values. Callers bind, reach the instance
 * through LocalBinder, and must set euiccCard and deviceInfoProvider before any method uses them.
 */
package com.bravonor.lpa.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.support.annotation.Keep
import android.support.v4.content.LocalBroadcastManager
import android.util.Base64
import com.elvishew.xlog.LogUtils
import com.elvishew.xlog.XLog
import com.bravonor.asn1.Asn1Decoder
import com.bravonor.asn1.Asn1Node
import com.bravonor.asn1.toBytes
import com.bravonor.kotlinextension.hexStringToBytes
import com.bravonor.kotlinextension.nibbleSwap
import com.bravonor.kotlinextension.toHexStringNoSpace
import com.bravonor.lpa.Base64Utils
import com.bravonor.lpa.ErrorCode
import com.bravonor.lpa.IccidReader
import com.bravonor.lpa.LpaException
import com.bravonor.lpa.LpaInterface
import com.bravonor.lpa.euicc.EuiccClient
import com.bravonor.lpa.model.ProfileInfo
import com.bravonor.lpa.model.ServerConfig
import com.bravonor.lpa.net.es9.AuthenticateClient
import com.bravonor.lpa.net.es9.ES9Plus
import com.bravonor.lpa.net.es9.Es9Interceptor
import com.bravonor.lpa.net.es9.GetBoundProfilePackage
import com.bravonor.lpa.net.es9.HandleNotification
import com.bravonor.lpa.net.es9.InitiateAuthentication
import com.bravonor.lpa.ui.ConfirmCodeDialogActivity
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * CheckResult is suppressed because downloadProfile discards the Disposable returned by subscribe,
 * so the chain runs until it succeeds or fails.
 */
@SuppressLint("CheckResult")
class LpaService : Service() {

    /**
     * Must be assigned before getImei runs, and so before any download reaches AuthenticateServer;
     * reading it while unset throws UninitializedPropertyAccessException.
     */
    lateinit var deviceInfoProvider: IccidReader

    /**
     * Set only through setEuiccCard; every card method here reads it, so it must be set right
     * after binding.
     */
    private lateinit var euiccCard: EuiccClient

    /**
     * One binder per service instance; every bind returns this same object.
     */
    private val binder: LocalBinder = LocalBinder()

    fun setEuiccCard(euiccCard: EuiccClient) {
        this.euiccCard = euiccCard
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    fun getEid(): Single<String> {
        return euiccCard.getEid()
    }

    /**
     * Returns the value read by deviceInfoProvider.getIccid() and logs it; downloadProfile passes
     * it as the second argument of authenticateServer.
     */
    fun getImei(): String {
        val imei = deviceInfoProvider.getIccid()
        LpaInterface.logger().i("imei: $imei")
        return imei
    }

    /**
     * This and the card calls below only forward to euiccCard, so their threading and errors come
     * from the returned Single.
     */
    fun listProfiles(): Single<out List<ProfileInfo>> {
        return euiccCard.getProfilesInfo()
    }

    fun enableProfile(iccid: String): Single<Unit> {
        return euiccCard.enableProfile(iccid)
    }

    fun disableProfile(iccid: String): Single<Unit> {
        return euiccCard.disableProfile(iccid)
    }

    fun renameProfile(iccid: String, nickname: String): Single<Unit> {
        return euiccCard.setNickname(iccid, nickname)
    }

    fun deleteProfile(iccid: String): Single<Unit> {
        return euiccCard.deleteProfile(iccid)
    }

    /**
     * Starts the whole download asynchronously and returns at once; results arrive only as
     * NOTIFY_PROGRESS, NOTIFY_ERROR or NOTIFY_FINISH broadcasts. The code is split on '$': for
     * example "1$host$ID" gives three fields and no confirmation code, while "1$host$ID$$1" gives
     * five fields, an empty oid and ccRequireFlag true.
     */
    fun downloadProfile(activationCode: String) {
        val elements = activationCode.split('$')
        val header: String = elements[0]
        // Accepts three to five fields with header "1"; anything else, such as "2$host$ID" or a
        // code with no '$', is reported as INVALID_AC before any network or card call.
        if (3 > elements.size || 5 < elements.size || "1" != header) {
            broadcastError(ErrorCode.INVALID_AC.code, "Activation Code格式错误")
            return
        }
        // the test server is reached on port 8442 instead of 8449
        val smdp: String = elements[1].replace("test.dp.vendor.example:8449", "test.dp.vendor.example:8442")
        val matchingId: String = elements[2]
        // create http client
        val es9 = createEs9Client("https://$smdp/")
        // val ccRequireFlag is false by default
        val oid: String? = if (elements.size > 3) elements[3] else null
        // A fifth field other than "1" is rejected, so "1$host$ID$$0" fails here instead of
        // downloading without a code.
        val ccRequireFlag = if (elements.size == 5) {
            if ("1" != elements[4]) {
                broadcastError(ErrorCode.INVALID_AC.code, "Invalid activation code: wrong ccRequireFlag")
                return
            } else true
        } else false
        // object holding transaction
        var euiccChallenge: ByteArray = byteArrayOf()
        var transactionId: String = ""
        var iccid: String = ""
        // @formatter:off
        Single.just(Unit)
            .subscribeOn(Schedulers.io())
            // get euiccChallenge
            .flatMap {
                // Progress steps run from 0 to 9 with a total of 9, so receivers can show
                // progress/total directly.
                broadcastProgress("GetEuiccChallenge", 0, 9)
                euiccCard.getEuiccChallenge()
            }
            // get euiccInfo1
            .flatMap { value: ByteArray ->
                broadcastProgress("GetEuiccInfo1", 1, 9)
                euiccChallenge = value
                euiccCard.getEuiccInfo1()
            }
            // call initiateAuthentication
            .observeOn(Schedulers.io())
            .flatMap { value: ByteArray ->
                broadcastProgress("InitiateAuthentication", 2, 9)
                // The challenge saved in the previous stage and the euiccInfo1 just returned go to
                // the server Base64 encoded, together with the SM-DP+ address from the code.
                es9.initiateAuthentication(
                    InitiateAuthentication.Request(
                        Base64Utils.toBase64(euiccChallenge),
                        Base64Utils.toBase64(value),
                        smdp
                    )
                )
            }
            // call authenticateServer on euicc
            .observeOn(Schedulers.single())
            .flatMap { value: InitiateAuthentication.Response ->
                if ("Executed-Success" != value.header.functionExecutionStatus.status) {
                    // A non-success status ends the chain as an LpaException, whose code the error
                    // handler broadcasts unchanged.
                    throw LpaException(
                        ErrorCode.INITIATE_AUTHENTICATION_ERROR,
                        value.header.functionExecutionStatus.statusCodeData.toString()
                    )
                }
                broadcastProgress("AuthenticateServer", 3, 9)
                // Saved here because AuthenticateClient, the confirmation-code hash and
                // GetBoundProfilePackage all need it later.
                transactionId = value.transactionId
                // Follows observeOn(Schedulers.single()), so this card call runs on the single
                // shared scheduler thread; the server's Base64 fields are decoded without line
                // wrapping before they are passed.
                euiccCard.authenticateServer(
                    matchingId,
                    getImei(),
                    Base64.decode(value.serverSigned1, Base64.NO_WRAP),
                    Base64.decode(value.serverSignature1, Base64.NO_WRAP),
                    Base64.decode(value.euiccCiPKIdToBeUsed, Base64.NO_WRAP),
                    Base64.decode(value.serverCertificate, Base64.NO_WRAP)
                )
            }
            // call authenticateClient
            .observeOn(Schedulers.io())
            .flatMap { value: ByteArray ->
                val authClientReq = AuthenticateClient.Request(transactionId, Base64Utils.toBase64(value));
                broadcastProgress("AuthenticateClient", 4, 9)
                // The card's authenticateServer response is sent Base64 encoded under the saved
                // transaction id.
                es9.authenticateClient(authClientReq)
            }
            // call prepareDownload on euicc
            .flatMap { resp: AuthenticateClient.Response ->
                if ("Executed-Success" != resp.header.functionExecutionStatus.status) {
                    throw LpaException(
                        ErrorCode.AUTHENTICATE_CLIENT_ERROR,
                        resp.header.functionExecutionStatus.statusCodeData.toString()
                    )
                }
                // Decoded up front so both branches below, with and without a confirmation code,
                // pass the same three values to prepareDownload.
                val smdpSigned2 = Base64.decode(resp.smdpSigned2, Base64.NO_WRAP)
                val smdpSignature2 = Base64.decode(resp.smdpSignature2, Base64.NO_WRAP)
                val smdpCertificate = Base64.decode(resp.smdpCertificate, Base64.NO_WRAP)
                if (ccRequireFlag) {
                    // require user to input confirmation code to continue
                    Single.create<String> { emitter ->
                        ConfirmCodeDialogActivity.setCodeCallback(ConfirmCodeCallback(emitter))
                        // The Single completes only when the dialog calls ConfirmCodeCallback,
                        // with the code on confirm or a USER_CANCEL LpaException on cancel; the
                        // callback is stored before the activity starts.
                        val intent = Intent(this, ConfirmCodeDialogActivity::class.java)
                        // Needed because the activity is started from a Service context, which has
                        // no task of its own.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                        // hash the confirmation code, then hash it together with the transaction id
                        .map { value: String ->
                            val confirmCode = value.toByteArray(Charsets.UTF_8)
                            // Example: with transactionId "0A1B", the 32-byte hash gets bytes 0x0A
                            // 0x1B appended, and those 34 bytes are hashed again into the 32-byte
                            // value that prepareDownload receives; transactionId must therefore be
                            // a hex string.
                            val hashedCC = sha256(confirmCode)
                            sha256(
                                hashedCC + transactionId.hexStringToBytes()
                            )
                        }
                        // call prepareDownload with hashedCC
                        .flatMap { value: ByteArray ->
                            broadcastProgress("PrepareDownload", 5, 9)
                            euiccCard.prepareDownload(
                                value,
                                smdpSigned2,
                                smdpSignature2,
                                smdpCertificate
                            )
                        }
                } else {
                    // Without a confirmation code, prepareDownload gets null in place of the
                    // hashed value.
                    broadcastProgress("PrepareDownload", 5, 9)
                    euiccCard.prepareDownload(
                        null,
                        smdpSigned2,
                        smdpSignature2,
                        smdpCertificate
                    )
                }
            }
            // call GetBoundProfilePackage
            .observeOn(Schedulers.io())
            .flatMap { value: ByteArray ->
                val getBPPReq =
                    GetBoundProfilePackage.Request(transactionId, Base64Utils.toBase64(value))
                // prepareDownload's result is sent Base64 encoded with the same transaction id.
                broadcastProgress("GetBoundProfilePackage", 6, 9)
                es9.getBoundProfilePackage(getBPPReq)
            }
            // call loadBoundProfilePackage on euicc
            .observeOn(Schedulers.single())
            .flatMap { value: GetBoundProfilePackage.Response ->
                if ("Executed-Success" != value.header.functionExecutionStatus.status) {
                    throw LpaException(
                        ErrorCode.GET_BOUND_PROFILE_PACKAGE_ERROR,
                        value.header.functionExecutionStatus.statusCodeData.toString()
                    )
                }
                broadcastProgress("LoadBoundProfilePackage", 7, 9)
                // The package is decoded from Base64 and passed whole to the card; the bytes the
                // card returns drive the next stage.
                val boundProfilePackage = Base64.decode(value.boundProfilePackage, Base64.NO_WRAP)
                euiccCard.loadBoundProfilePackage(boundProfilePackage)
            }
            // call HandleNotification: ES9+: HandleDownloadProgressInfo
            .observeOn(Schedulers.io())
            .flatMap { value: ByteArray ->
                val decoder = Asn1Decoder(value)
                // Only the first top-level node of the card's response is read.
                val root = decoder.nextNode()
                // When the node at tag path 0xBF27, 0xA2, 0xA1 exists, its 0x80 and 0x81 integers
                // are read, and any status other than 9 aborts with both values in the message.
                if (root.hasChild(0xBF27, 0xA2, 0xA1)) {
                    val body = root.getChild(0xBF27, 0xA2, 0xA1)
                    val command = body.getChild(0x80).asInteger()
                    val status = body.getChild(0x81).asInteger()
                    // status 9 means success
                    if (status != 9) {
                        throw LpaException(
                            ErrorCode.LOAD_BOUND_PROFILE_PACKAGE_ERROR,
                            "bppCommandId = $command, errorReason = $status"
                        )
                    }
                    // The iccid bytes under 0xBF27, 0xBF2F, 0x5A are nibble swapped before hex
                    // printing, so stored bytes 0x98 0x10 print as "8901".
                    iccid = root.getChild(0xBF27, 0xBF2F, 0x5A).asBytes().nibbleSwap().toHexStringNoSpace()
                } else {
                    // Without that tag path, the top-level child tags are logged as hex and the
                    // iccid is still read from the same path.
                    var str = ""
                    root.getChildren().forEach { node: Asn1Node ->
                        str += node.tag.toBytes().toHexStringNoSpace() + " "
                    }
                    LpaInterface.logger().i(str)
                    iccid = root.getChild(0xBF27, 0xBF2F, 0x5A).asBytes().nibbleSwap().toHexStringNoSpace()
                }
                LpaInterface.logger().i("load Bound Profile Package success: iccid = $iccid")
                broadcastProgress("HandleNotification", 8, 9)
                // The whole card response, not just the iccid, is reported to the server as the
                // notification.
                val handleNotificationRequest = HandleNotification.Request(Base64Utils.toBase64(value))
                // Failures of this report, or of removing the notification from the card, are
                // swallowed by ErrorIgnorer, so the download still ends with NOTIFY_FINISH once
                // the profile is loaded.
                es9.handleNotification(request = handleNotificationRequest)
                    .observeOn(Schedulers.single())
                    .flatMap {
                        // call remove notificationClient from list
                        val decoder1 = Asn1Decoder(value)
                        // The response bytes are decoded again to build the ServerConfig that
                        // tells the card which notification to remove.
                        val root1 = decoder1.nextNode()
                        euiccCard.removeNotification(ServerConfig(root1))
                    }
                    .onErrorReturn(ErrorIgnorer)
            }
            .observeOn(Schedulers.io())
            .subscribe(
                {
                    // iccid was set in the load stage and is the only data the finish broadcast
                    // carries.
                    broadcastProgress("Download Finish", 9, 9)
                    broadcastFinish(iccid)
                },
                { t: Throwable ->
                    LpaInterface.logger().e(LogUtils.formatThrowable(t))
                    // Any failure from any stage lands here and becomes one NOTIFY_ERROR
                    // broadcast: LpaException keeps its own code, HttpException, SocketException
                    // and SocketTimeoutException get fixed codes, and anything else becomes
                    // UNDEFINED_ERROR.
                    when (t) {
                        is LpaException -> broadcastError(t.error.code, t.message)
                        is HttpException -> broadcastError(ErrorCode.HTTP_ERROR.code, t.message())
                        is SocketException -> broadcastError(ErrorCode.NO_NETWORK.code, t.message)
                        is SocketTimeoutException -> broadcastError(
                            ErrorCode.NETWORK_TIMEOUT.code,
                            t.message
                        )
                        else -> broadcastError(
                            ErrorCode.UNDEFINED_ERROR.code,
                            t.message
                        )
                    }
                }
            )
        // @formatter:on
    }

    /**
     * Sends each pending notification for the given events to the server that issued it, and
     * removes it from the card once that server answers with a 2xx status. The work runs inside
     * map with blocking calls, so it happens on the thread that delivers listNotifications'
     * result. The returned Single emits Unit after the loop.
     */
    fun processPendingNotifications(events: Int): Single<Unit> {
        val es9 = createEs9Client("http://a.b.c")
        return euiccCard.listNotifications(events).map {
            it.iterator().forEach { notification ->
                try {
                    XLog.d("retrieveNotification")
                    val response = this.euiccCard.retrieveNotification(notification.id).blockingGet()
                    XLog.d("handleNotification")
                    val url = "https://" + response.address.replace("test.dp.vendor.example:8449", "test.dp.vendor.example:8442") + "/gsma/rsp2/es9plus/handleNotification"
                    val call: Single<Response<Unit>> = es9.handleNotification(url, HandleNotification.Request(Base64Utils.toBase64(response.raw)))
                    val response2 = call.blockingGet()
                    // isSuccessful is true only for 2xx codes; on any other status the
                    // notification stays on the card for a later run.
                    if (response2.isSuccessful) {
                        XLog.d("removeNotificationFromList")
                        this.euiccCard.removeNotification(response).blockingGet()
                    }
                } catch (e: Exception) {
                    // An exception for one notification is logged with its raw bytes and the loop
                    // moves on to the next, so the returned Single succeeds even when some
                    // notifications fail.
                    XLog.d("process notification failed\n" + notification.raw.toHexStringNoSpace(), e)
                }
            }
        }
    }

    /**
     * Builds a new OkHttp client and Retrofit instance on each call. Es9Interceptor is added
     * before the logger, so OkHttp runs it first and the log shows the request after its changes.
     * BASIC logs only the request and response lines, and connect, write and read each time out
     * after 30 seconds.
     */
    private fun createEs9Client(baseUrl: String): ES9Plus {
        val builder = OkHttpClient.Builder()
        val logging = HttpLoggingInterceptor(HttpLogger)
        logging.level = HttpLoggingInterceptor.Level.BASIC
        builder
            .addInterceptor(Es9Interceptor())
            .addInterceptor(logging)
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
        val retrofit = Retrofit.Builder()
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(builder.build())
            .baseUrl(baseUrl)
            .build()
        return retrofit.create(ES9Plus::class.java)
    }

    /**
     * Local broadcasts stay within this process; receivers must use these exact action strings and
     * extra keys, including the spaces in "error code" and "error msg".
     */
    private fun broadcastError(code: Int, message: String?) {
        val intent = Intent("com.bravonor.lpa.NOTIFY_ERROR")
        intent.putExtra("error code", code)
        intent.putExtra("error msg", message)
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.sendBroadcast(intent)
    }

    private fun broadcastProgress(message: String, progress: Int, total: Int) {
        val intent = Intent("com.bravonor.lpa.NOTIFY_PROGRESS")
        intent.putExtra("progress", progress)
        intent.putExtra("total", total)
        intent.putExtra("message", message)
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.sendBroadcast(intent)
    }

    /**
     * Sent only from downloadProfile's success path, right after the final progress broadcast.
     */
    private fun broadcastFinish(iccid: String) {
        val intent = Intent("com.bravonor.lpa.NOTIFY_FINISH")
        intent.putExtra("iccid", iccid)
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.sendBroadcast(intent)
    }

    // SHA-256 digest
    private fun sha256(message: ByteArray): ByteArray {
        // A new MessageDigest is taken on each call, so concurrent callers share no digest state;
        // the result is always 32 bytes.
        return MessageDigest.getInstance("SHA-256").digest(message)
    }

    /**
     * Binder class
     */
    @Keep
    inner class LocalBinder : Binder() {
        /**
         * Lets a bound client in the same process reach this service instance and call its methods
         * directly.
         */
        val service: LpaService
            get() = this@LpaService
    }

    companion object
}
