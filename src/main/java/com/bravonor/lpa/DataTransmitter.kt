package com.bravonor.lpa

import android.support.annotation.Keep

/**
 * 数据传输接口
 */
@Keep
interface DataTransmitter {
    /**
     * 同步发送接收数据
     */
    fun syncWrite(data: ByteArray): ByteArray
}
