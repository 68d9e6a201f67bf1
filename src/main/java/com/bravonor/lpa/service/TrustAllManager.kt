/*
 * X509 trust manager that hands every client check, every server check and the accepted-issuer
 * list to the platform's default trust manager, built over the system CA store. Checks therefore
 * pass, or throw CertificateException, just as the platform's own would.
 */
package com.bravonor.lpa.service

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class TrustAllManager internal constructor() : X509TrustManager {

  // Certificates are checked as the platform checks them, against the system's trusted CAs.
  private val platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
      .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()

  override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
    platform.checkClientTrusted(chain, authType)
  }

  override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
    platform.checkServerTrusted(chain, authType)
  }

  override fun getAcceptedIssuers(): Array<X509Certificate> {
    return platform.acceptedIssuers
  }
}
