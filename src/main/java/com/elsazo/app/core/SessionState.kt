package com.elsazo.app.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Estado observable de la sesión. */
object SessionState {
    /** Sesión expirada. */
    var expired by mutableStateOf(false)

    /** Cuenta expirada. */
    var accountExpired by mutableStateOf(false)
}
