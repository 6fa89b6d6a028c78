/*
 * Computes the SHA-256 fingerprint of the installed package's signing certificate and compares it
 * with a pinned constant. signingCertSha256 does the lookup and hashing and returns null on any
 * failure. isOfficial and shortFingerprint both build on it, mapping null to false and to
 * "unknown" respectively.
 */
package com.sollarix.ai

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/**
 * Signature check.
 *
 * Reads the SHA-256 of the installed APK's first signing certificate and
 * compares it against the pinned fingerprint of the official release.
 */
object AppSigning {

    /**
     * SHA-256 of the official release certificate, lower-case, no colons.
     */
    const val OFFICIAL_CERT_SHA256: String =
        "91e80ed52d4ae0ccea71ed52f5ffa18f3df7d71a2e62ad99dfe431fd82663902"

    fun signingCertSha256(context: Context): String? {
        return try {
            val pm = context.packageManager
            // API 28 and later use GET_SIGNING_CERTIFICATES; older releases only offer the
            // deprecated GET_SIGNATURES flag.
            val info: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES,
                )
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES,
                )
            }

            val sigs: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // apkContentsSigners lists the certificates signing the current APK; a null
                // signingInfo makes sigs null.
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                info.signatures
            }

            // Only the first certificate is hashed; a missing or empty array returns null.
            val first = sigs?.firstOrNull() ?: return null
            val digest = MessageDigest.getInstance("SHA-256").digest(first.toByteArray())
            // Each byte formatted with %02x gives two lower-case hex digits, negative bytes
            // included, so 32 digest bytes become 64 characters in the constant's form.
            digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
        } catch (_: Exception) {
            // Any exception, such as a missing package, yields null instead of propagating.
            null
        }
    }

    /**
     * True if the locally-installed APK was signed with the official release
     * certificate. Any other build — debug build, recompiled fork, etc. —
     * returns false.
     */
    fun isOfficial(context: Context): Boolean {
        val local = signingCertSha256(context) ?: return false
        // The comparison ignores case, although both sides are already lower-case hex.
        return local.equals(OFFICIAL_CERT_SHA256, ignoreCase = true)
    }

    /** First 12 hex chars + last 6. */
    fun shortFingerprint(context: Context): String {
        val sha = signingCertSha256(context) ?: return "unknown"
        // A 64-character fingerprint becomes its first 12 characters, an ellipsis, then its last
        // 6.
        return "${sha.take(12)}…${sha.takeLast(6)}"
    }
}
