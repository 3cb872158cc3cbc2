package com.elsazo.app.core

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Sesión guardada: token, usuario, vencimiento (unix s) y forma del dispositivo ("tv" | "phone" | null). */
class TokenStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("raid_session", Context.MODE_PRIVATE)

    // Token y vencimiento también como estado de Compose: quien los lee al componer (ExpiryGate) se
    // recompone al entrar o salir de la sesión.
    private var tokenState by mutableStateOf(prefs.getString("token", null))
    private var expState by mutableLongStateOf(prefs.getLong("exp_date", 0L))

    var token: String?
        get() = tokenState
        set(v) { tokenState = v; prefs.edit().putString("token", v).apply() }

    var username: String
        get() = prefs.getString("username", null).orEmpty()
        set(v) = prefs.edit().putString("username", v).apply()

    var expDate: Long
        get() = expState
        set(v) { expState = v; prefs.edit().putLong("exp_date", v).apply() }

    var deviceMode: String?
        get() = prefs.getString("device_mode", null)
        set(v) = prefs.edit().putString("device_mode", v).apply()

    fun isLoggedIn(): Boolean = !token.isNullOrBlank()

    /** Cierra la sesión; la forma del dispositivo se conserva. */
    fun clear() {
        tokenState = null; expState = 0L
        prefs.edit().remove("token").remove("username").remove("exp_date").apply()
    }
}
