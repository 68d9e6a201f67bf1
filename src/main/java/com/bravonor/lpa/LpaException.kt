/*
 * Runtime exception that carries an ErrorCode with its message, so callers can branch on the code.
 */
package com.bravonor.lpa

class LpaException(val error: ErrorCode, msg: String): RuntimeException(msg)
