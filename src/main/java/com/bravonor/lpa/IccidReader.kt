/*
 * Source of an ICCID string; SecureChannel implements it over its encrypted session.
 */
package com.bravonor.lpa

interface IccidReader {

    fun getIccid(): String
}
