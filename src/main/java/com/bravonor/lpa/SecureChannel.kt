/*
 * Wraps a DataTransmitter in an encrypted, authenticated session and uses it to carry APDUs, open
 * and check a channel, and read the ICCID. Every request goes from exchangeSecure to sendRaw to
 * the transmitter. exchangeSecure sets up a session through initSession when none exists, encrypts
 * the payload with AES/CBC under clientKey, appends an HMAC-MD5 tag, then checks and decrypts the
 * reply under serverKey. The first payload byte selects the operation: 0x00 getChannelNumber, 0x01
 * isOpen, 0x02 APDU, 0x03 ICCID. Each raw exchange blocks the caller for up to 20 seconds.
 */
package com.bravonor.lpa

import com.bravonor.kotlinextension.hexStringToBytes
import com.bravonor.kotlinextension.nibbleSwap
import com.bravonor.kotlinextension.toHexStringNoSpace
import com.bravonor.lpa.apdu.ApduTransmitter
import com.bravonor.lpa.apdu.CommandApdu
import com.bravonor.lpa.apdu.ResponseApdu
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.schedulers.Schedulers
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import io.reactivex.functions.Function
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class SecureChannel(private val transmitter: DataTransmitter): ApduTransmitter, IccidReader {

    companion object

    /**
     * Tags the command with 0x02 and requires the decrypted reply to start with that tag; the
     * remaining bytes become the ResponseApdu as a hex string.
     */
    private fun executeApdu(command: CommandApdu): ResponseApdu {
        LpaInterface.logger.v("executeApdu: $command")
        val bs = exchangeSecure(byteArrayOf(0x02) + command.toBytes())
        if (bs[0] != 0x02.toByte()) {
            throw LpaException(ErrorCode.INSECURE_DATA, "数据异常")
        }
        val bs1 = bs.copyOfRange(1, bs.size)
        LpaInterface.logger.v("apdu response: \n" + bs1.toHexStringNoSpace())
        return ResponseApdu(bs1.toHexStringNoSpace())
    }

    /**
     * Session keys are assigned only by initSession; exchangeSecure checks keyId first, so it
     * never reads them before they are set.
     */
    private lateinit var clientKey: SecretKeySpec
    private lateinit var serverKey: SecretKeySpec
    /**
     * Session id taken from the status byte of the handshake reply; 0 means no session yet, and
     * every encrypted frame starts with it.
     */
    private var keyId: Byte = 0

    /**
     * IV used both for client-side encryption and for decrypting the handshake reply; the shown
     * code never reassigns it or serverIv.
     */
    private var iv = ByteArray(16)

    private var serverIv = ByteArray(16)

    /**
     * The frame sent is keyId, then the ciphertext, then a 16-byte HMAC-MD5 of the ciphertext
     * keyed with clientKey.
     */
    private fun exchangeSecure(data: ByteArray): ByteArray {
        if (keyId.toInt() == 0) {
            initSession()
        }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, clientKey, IvParameterSpec(iv))
        val encData = cipher.doFinal(data)
        val encoded = clientKey.encoded
        val mac = computeMac(encoded, encData)
        val bs3 = sendRaw(byteArrayOf(keyId) + encData + mac)
        // A reply for another session means the session has to be set up again
        if (bs3.isEmpty() || bs3[0] != keyId) {
            // The retry is not bounded: each reply with a mismatching id starts another session
            // and another attempt.
            initSession()
            return exchangeSecure(data)
        }
        // A valid reply is the id byte plus whole 16-byte blocks, with ciphertext blocks first and
        // the 16-byte tag last; for example 49 = 1 + 32 + 16 passes, while 40 or 16 bytes are
        // rejected.
        if (bs3.size < 17 || (bs3.size % 16) != 1) {
            throw LpaException(ErrorCode.INSECURE_DATA, "数据异常")
        }
        val bs5 = bs3.copyOfRange(1, bs3.size - 16)
        val bs6 = bs3.copyOfRange(bs3.size - 16, bs3.size)
        val encoded1 = serverKey.encoded
        // The tag is checked with serverKey before decryption, and MessageDigest.isEqual compares
        // it in constant time.
        if (!verifyData(encoded1, bs5, bs6)) {
            throw LpaException(ErrorCode.INSECURE_DATA, "数据异常")
        }
        cipher.init(Cipher.DECRYPT_MODE, serverKey, IvParameterSpec(serverIv))
        return cipher.doFinal(bs5)
    }

    private fun verifyData(key: ByteArray, data: ByteArray, macData: ByteArray): Boolean {
        val spec = SecretKeySpec(key, "HmacMD5")
        val mac = Mac.getInstance("HmacMD5")
        mac.init(spec)
        LpaInterface.logger.v("data = [${data.toHexStringNoSpace()}], macData = [${macData.toHexStringNoSpace()}]")
        val result = mac.doFinal(data)
        return MessageDigest.isEqual(result, macData)
    }

    private fun computeMac(key: ByteArray, data: ByteArray): ByteArray {
        val spec = SecretKeySpec(key, "HmacMD5")
        val mac = Mac.getInstance("HmacMD5")
        mac.init(spec)
        return mac.doFinal(data)
    }

    /**
     * Handshake: sends 0x00, a fresh 16-byte random value and its HMAC-MD5 keyed with itself; the
     * reply is a status byte, an encrypted server challenge and a tag keyed with the same random
     * value.
     */
    private fun initSession() {
        val random = ByteArray(16)
        SecureRandom().nextBytes(random)
        val spec = SecretKeySpec(random, "AES/CBC/PKCS5Padding")
        val mac1 = computeMac(random, random)
        val response = sendRaw(byteArrayOf(0x00) + random + mac1)
        val status = response[0]
        // There is no length check here, so a reply shorter than 17 bytes makes copyOfRange throw
        // instead of raising LpaException.
        val bs3 = response.copyOfRange(1, response.size - 16)
        val bs4 = response.copyOfRange(response.size - 16, response.size)
        // A zero status is refused because exchangeSecure treats keyId 0 as having no session.
        if (status == 0.toByte() || !verifyData(random, bs3, bs4)) {
            throw LpaException(ErrorCode.INSECURE_DATA, "数据异常")
        }

        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, spec, IvParameterSpec(iv))
        // The challenge is decrypted with the random value itself as the AES key, and it needs at
        // least 16 bytes for the key split below.
        val serverChallenge = cipher.doFinal(bs3)

        val bs6 = random.copyOfRange(0, 8)

        // Both keys mix the two sides: clientKey = random[0..8) + challenge[8..16) and serverKey =
        // challenge[0..8) + random[8..16), each 16 bytes.
        clientKey = SecretKeySpec(bs6 + serverChallenge.copyOfRange(8, 16), "AES/CBC/PKCS5Padding")

        val bs8 = serverChallenge.copyOfRange(0, 8) + random.copyOfRange(8, 16)
        serverKey = SecretKeySpec(bs8, "AES/CBC/PKCS5Padding")
        // keyId is set last, after both keys, so exchangeSecure only sees a nonzero id once the
        // keys exist.
        keyId = status
    }

    /**
     * Appends 4 random bytes to each request and drops the last 4 bytes of each reply; a reply
     * under 4 bytes fails inside the try and surfaces as that exception.
     */
    private fun sendRaw(data: ByteArray): ByteArray {
        val random = ByteArray(4)
        SecureRandom().nextBytes(random)
        val request = data + random
        // Runs syncWrite on the io scheduler so the 20-second timeout can fire while blockingGet
        // waits; a timeout becomes LpaException APDU_TIMEOUT, and other errors pass through.
        return Single.create(SingleOnSubscribe<ByteArray> {
            try {
                LpaInterface.logger.d("send data [${request.toHexStringNoSpace()}]")
                val response = transmitter.syncWrite(request)
                LpaInterface.logger.d("receive data [${response.toHexStringNoSpace()}]")
                val bs3 = response.copyOf(response.size - 4)
                it.onSuccess(bs3)
            } catch (e: Exception){
                LpaInterface.logger.e("send data [${request.toHexStringNoSpace()}] failed", e)
                it.tryOnError(e)
            }
        })
            .subscribeOn(Schedulers.io())
            .timeout(20L, TimeUnit.SECONDS)
            .onErrorResumeNext(Function<Throwable, Single<ByteArray>> { e ->
                Single.error<ByteArray>(if (e is TimeoutException) LpaException(ErrorCode.APDU_TIMEOUT, "发收数据超时") else e)
            })
            .blockingGet()
    }

    /**
     * Sends 0x00 plus a fixed identifier; a reply starting [0, n] gives channel n, and any other
     * first byte gives 0xff.
     */
    override fun getChannelNumber(): Int {
        var i = 0xff
        val bs = exchangeSecure(
            byteArrayOf(0x00) +
                    "A0000005591010FFFFFFFF8900000100".hexStringToBytes())
        if (bs[0].toInt() == 0) {
            // A second byte of 7 calls isOpen with the same identifier, then makes one more open
            // attempt whose reply is read the same way.
            if (bs[1].toInt() == 7) {
                isOpen()
                i = exchangeSecure(
                    byteArrayOf(0x00) +
                            "A0000005591010FFFFFFFF8900000100".hexStringToBytes())
                                        .let {
                                            if (it[0].toInt() == 0) {
                                                it[1].toInt()
                                            } else
                                                0xff
                                        }
            } else {
                i = bs[1].toInt()
            }
        }
        LpaInterface.logger.v("open response $i")
        return i
    }

    /**
     * Sends the commands in list order and returns only the last response; an empty list returns
     * the preset ResponseApdu("9000") without any exchange.
     */
    override fun transmit(apdus: List<CommandApdu>): ResponseApdu {
        var response: ResponseApdu = ResponseApdu("9000")
        for (apdu in apdus) {
            response = executeApdu(apdu)
        }
        return response
    }

    /**
     * Sends 0x01 plus the identifier used by getChannelNumber, and returns true only when the
     * reply's first byte is 1.
     */
    override fun isOpen(): Boolean {
        LpaInterface.logger.v("close channel")
        val response =
            exchangeSecure(byteArrayOf(0x01) + "A0000005591010FFFFFFFF8900000100".hexStringToBytes())
        return response[0].toInt() == 1
    }

    /**
     * Sends the lone 0x03 tag, and a reply with any other first byte yields an empty string.
     * Otherwise the remaining bytes go through nibbleSwap, hex and uppercase, and one trailing F
     * is removed, so "…1F" ends as "…1".
     */
    override fun getIccid(): String {
        val register = exchangeSecure(byteArrayOf(0x03))
        if (register[0].toInt() != 0x03) return ""
        return register.copyOfRange(1, register.size)
                    .nibbleSwap().toHexStringNoSpace().uppercase().removeSuffix("F")
    }

}
