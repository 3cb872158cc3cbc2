package com.elsazo.app.core

/**
 * Config de la app.
 *
 * BASE_URL y el código del tenant se guardan cifrados para que no salgan en claro con `strings`.
 */
object Config {
    private const val BASE_URL_PLAIN = ""
    val TENANT_CODE_ENC = "W5XyXC876OFEXi2EQ1+1FZoGH+uJO48Hjf88mTolpA+1lg=="
    // Valor cifrado y clave para descifrarlo.
    const val BASE_URL_ENC = "dJVsJ/gVxr6XuWcnUD4MKKXGDAzcNKfyljJmnvakiHZSVyG87thK7vU1CheBazispOeomw=="
    const val APP_CODE_KEY = "elsazo-code-key-cambia-esto"

    // TTL por defecto del token de playback (segundos). 21600 = 6 h.
    const val DEFAULT_PLAY_TTL = 21600

    /** URL base: la propiedad de sistema `raid.base_url` si está puesta; si no, la descifrada ("" si no se puede descifrar). */
    val BASE_URL: String
        get() {
            System.getProperty("raid.base_url")?.takeIf { it.isNotBlank() }?.let { return it }
            return if (BASE_URL_ENC.isNotBlank()) {
                try { TenantCodeCrypto.decrypt(BASE_URL_ENC, APP_CODE_KEY) } catch (_: Exception) { "" }
            } else BASE_URL_PLAIN
        }

    /** Código del tenant descifrado (null si no hay, está en blanco o no se puede descifrar). */
    fun tenantCode(): String? {
        val enc = TENANT_CODE_ENC.trim()
        if (enc.isEmpty()) return null
        return try { TenantCodeCrypto.decrypt(enc, APP_CODE_KEY).takeIf { it.isNotBlank() } } catch (_: Exception) { null }
    }
}
