package com.eldaro.launcher

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory

/** The embedded server's CA certificate, which the game must trust. */
object CertHelper {
    /** The server has written its certificate. */
    fun isAvailable(): Boolean = Paths.caCertificate.isFile

    /** Android's CA store holds the server's certificate. */
    fun isTrusted(): Boolean = try {
        val cert = Paths.caCertificate.inputStream().use {
            CertificateFactory.getInstance("X.509").generateCertificate(it)
        }
        val store = KeyStore.getInstance("AndroidCAStore").apply { load(null) }
        store.getCertificateAlias(cert) != null
    } catch (e: Exception) {
        false
    }

    /** Copies the certificate into Downloads as eldaro-ca.crt; where it went, or null. */
    @Suppress("DEPRECATION")
    fun exportToDownloads(context: Context): String? = try {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        dir.mkdirs()
        val out = Paths.caCertificate.copyTo(File(dir, "eldaro-ca.crt"), overwrite = true)
        WSLog("cert", "saved the certificate to ${out.absolutePath}")
        out.absolutePath
    } catch (e: Exception) {
        WSLog("cert", "could not save the certificate: ${e.message}")
        null
    }

    /** Android's security settings, where a CA certificate is installed. */
    fun installIntent(): Intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
}
