package com.elsazo.app.core

import android.content.Context
import android.content.SharedPreferences

/** Sesión guardada: token, usuario, vencimiento (unix s) y forma del dispositivo ("tv" | "phone" | null). */
class TokenStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("raid_session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().putString("token", v).apply()

    var username: String
        get() = prefs.getString("username", null).orEmpty()
        set(v) = prefs.edit().putString("username", v).apply()

    var expDate: Long
        get() = prefs.getLong("exp_date", 0L)
        set(v) = prefs.edit().putLong("exp_date", v).apply()

    var deviceMode: String?
        get() = prefs.getString("device_mode", null)
        set(v) = prefs.edit().putString("device_mode", v).apply()

    fun isLoggedIn(): Boolean = !token.isNullOrBlank()

    /** Cierra la sesión; la forma del dispositivo se conserva. */
    fun clear() = prefs.edit().remove("token").remove("username").remove("exp_date").apply()
}
