/*
 * Both methods reduce a certificate to the same uppercase hex string of its SHA-256 digest, so the
 * same certificate gives the same fingerprint whether it comes from a stream or from a WebView
 * SslCertificate.
 */
package com.dravirio.httpsone

import android.net.http.SslCertificate
import java.io.InputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory

// SHA-256 fingerprints, as hex, of the encoded X.509 form of a certificate.
object SSLSocketCert {

    fun getSSLCertSHA256FromCert(input: InputStream?): String =
            sha256(CertificateFactory.getInstance("X.509").generateCertificate(input).encoded)

    // The saved state holds the encoded certificate on every API level; null without a certificate.
    fun getSSLCertFromServer(certificate: SslCertificate?): String? =
            SslCertificate.saveState(certificate)?.getByteArray("x509-certificate")?.let { sha256(it) }

    /**
     * Java's formatter widens a Byte by adding 256 when it is negative, so 0xFF gives "FF" and
     * 0x0A gives "0A"; every digest therefore comes out as exactly 64 characters.
     */
    private fun sha256(encoded: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(encoded).joinToString("") { "%02X".format(it) }
}
