/*
 * Turns a backup password and salt into a 256-bit AES key using PBKDF2.
 */
package com.sollarix.ai

import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object BackupCrypto {
    fun deriveKey(password: CharArray, salt: ByteArray): SecretKey {
        // Passwords shorter than eight characters throw IllegalArgumentException.
        require(password.size >= 8)
        // The finally block wipes the spec's copy of the password even when key derivation throws.
        val spec = PBEKeySpec(password, salt, 600_000, 256)
        return try {
            SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded, "AES")
        } finally {
            spec.clearPassword()
        }
    }
}
