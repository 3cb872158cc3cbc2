package com.elsazo.app.core

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Descifrador AES-256-GCM del código de tenant.
 *
 * Formato del blob: base64( iv(12B) || ciphertext || tag(16B) )
 * Llave: SHA-256 del texto de la llave en UTF-8
 * AAD: ninguno
 */
object TenantCodeCrypto {
    fun decrypt(blobB64: String, keyStr: String): String {
        val raw = Base64.decode(blobB64, Base64.DEFAULT)
        // The first 12 bytes are the IV. A blob shorter than 12 bytes throws here.
        val iv = raw.copyOfRange(0, 12)
        val ctTag = raw.copyOfRange(12, raw.size)
        val key = MessageDigest.getInstance("SHA-256").digest(keyStr.toByteArray(Charsets.UTF_8))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // doFinal checks the 16-byte tag and throws on a wrong key or altered data.
        return String(cipher.doFinal(ctTag), Charsets.UTF_8)
    }
}
