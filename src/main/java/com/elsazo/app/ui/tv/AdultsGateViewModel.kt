/*
 * Holds the PIN entry state for the adults gate and checks it with the repository. The onOk
 * callback passed to verify runs only when the repository confirms the PIN.
 */
package com.elsazo.app.ui.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.Outcome
import kotlinx.coroutines.launch

/** Gate de Adultos: valida el PIN antes de entrar. */
class AdultsGateViewModel : ViewModel() {
    private val repo = ServiceLocator.repository
    var pin by mutableStateOf("")
    var checking by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    fun verify(onOk: () -> Unit) {
        // A blank PIN sets an error without launching a request.
        if (pin.isBlank()) { error = "Ingresa el PIN"; return }
        viewModelScope.launch {
            checking = true; error = null
            // The PIN is sent trimmed. Ok(false) clears the field for a retry, and Err shows the
            // repository's message.
            when (val r = repo.verifyPin(pin.trim())) {
                is Outcome.Ok -> if (r.data) onOk() else { error = "PIN incorrecto"; pin = "" }
                is Outcome.Err -> error = r.message
            }
            checking = false
        }
    }
}
