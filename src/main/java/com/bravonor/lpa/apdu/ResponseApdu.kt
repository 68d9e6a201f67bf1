/*
 * Splits a hex reply string: the last four characters are the status word, the rest is data.
 */
package com.bravonor.lpa.apdu

class ResponseApdu(response: String) {
    val data = response.substring(0, response.length - 4)
    val statusWord = response.substring(response.length - 4)
    val sw1: String = statusWord.substring(0, 2)
    val sw2: String = statusWord.substring(2, 4)

    override fun toString(): String {
        return data + statusWord
    }
}
