package com.bravonor.lpa.net.es9

/** LpaService names the ES9+ client ES9Plus; it is the Retrofit interface Es9PlusApi. */
typealias ES9Plus = Es9PlusApi
