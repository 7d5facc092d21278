/*
 * Computes Base64-encoded SHA-256 digests of a package's signing certificates and of the running
 * app's own APK file. Certificate digests come from getPackageInfo and getSignatures, which pick
 * the package manager flags and the signature source by API level. The APK digest streams the file
 * at packageCodePath through getDigest. Failures are caught and printed rather than thrown.
 */
package com.welvofen.privirel

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Base64
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Utils {
    private val TAG = Utils::class.java.simpleName

    @JvmStatic
    fun calcApkCertificateDigests(context: Context, packageName: String): List<String> {
        val apkCertificateDigests: MutableList<String> = ArrayList()
        val pm = context.packageManager
        val signatures: Array<Signature>
        try {
            signatures = getSignatures(pm!!, packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // An unknown package returns an empty list, which looks the same to callers as a
            // package with no signatures.
            return apkCertificateDigests
        }
        for (signature in signatures) {
            try {
                // Create MessageDigest from sha256
                val md = MessageDigest.getInstance("SHA-256")
                md.update(signature.toByteArray())
                // NO_WRAP keeps the output on one line: the 32-byte SHA-256 result encodes to a
                // single 44-character string.
                val hexString = Base64.encodeToString(md.digest(), Base64.NO_WRAP)
                apkCertificateDigests.add(hexString)
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }
        }
        return apkCertificateDigests
    }

    @JvmStatic
    fun calcApkDigest(context: Context): String {
        val apkDigest = getApkFileDigest(context)
        return Base64.encodeToString(apkDigest, Base64.NO_WRAP)
    }

    private fun getApkFileDigest(context: Context): ByteArray? {
        val apkFilePath = context.packageCodePath
        return try {
            getDigest(FileInputStream(apkFilePath), "SHA-256")
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private fun getSignatures(manager: PackageManager, packageName: String): Array<Signature> {
        val packageInfo = getPackageInfo(manager, packageName)
        // Below P the legacy signatures field is used. From P on, several signers give
        // apkContentsSigners, and a single signer gives its signingCertificateHistory, which can
        // hold more than one certificate after key rotation.
        return (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            packageInfo.signatures
        } else if (packageInfo.signingInfo!!.hasMultipleSigners()) {
            packageInfo.signingInfo!!.apkContentsSigners
        } else {
            packageInfo.signingInfo!!.signingCertificateHistory
        })!!
    }

    private fun getPackageInfo(manager: PackageManager, packageName: String): PackageInfo {
        // The flag must fill the field that getSignatures reads: GET_SIGNATURES fills signatures,
        // and GET_SIGNING_CERTIFICATES fills signingInfo. From TIRAMISU on, the flags are passed
        // through the PackageInfoFlags overload.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                manager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
            } else {
                manager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            }
        }
    }
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun getDigest(`in`: InputStream, algorithm: String): ByteArray {
        val md: MessageDigest = MessageDigest.getInstance(algorithm)
        try {
            var digestInputStream: InputStream = DigestInputStream(`in`, md)
            val buffer = ByteArray(2048)
            // The loop body is empty because DigestInputStream updates md as each chunk of up to
            // 2048 bytes is read.
            while (digestInputStream.read(buffer) != -1) {
            }
            digestInputStream.close()
        } finally {
            // The caller's stream is closed in finally, even when reading fails.
            `in`.close()
        }
        return md.digest()
    }
}
