/*
 * Holds settings-screen state: account fields read once from the token store, an app config and
 * user-PIN flag fetched on creation, and PIN-change progress. The init coroutine fetches config,
 * then PIN state; an error leaves that field at its default. changePin sets pinBusy, calls the
 * repository, reports through pinMsg and onDone, then clears pinBusy.
 */
package com.elsazo.app.ui.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.Config
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.Repository
import com.elsazo.app.data.api.AppConfig
import kotlinx.coroutines.launch

/**
 * SettingsViewModel — estado para la pestaña Ajustes (Android TV).
 *   - Muestra info de la cuenta (usuario, vencimiento, servidor)
 *   - Configuración de la app (`cfg`)
 *   - Cambio de PIN personal
 */
class SettingsViewModel : ViewModel() {

    private val repo: Repository = ServiceLocator.repository
    private val tokens = ServiceLocator.tokenStore

    /**
     * Read once at construction, so later token changes are not reflected here.
     */
    val username: String? = tokens.username
    val expDate: Long = tokens.expDate
    /**
     * Only checks that BASE_URL is non-blank; no request is made.
     */
    val server: String = if (Config.BASE_URL.isNotBlank()) "Conectado" else "Sin configurar"

    var cfg by mutableStateOf<AppConfig?>(null)
        private set

    var hasUserPin by mutableStateOf(false)
        private set

    var pinBusy by mutableStateOf(false)
        private set

    var pinMsg by mutableStateOf<String?>(null)

    init {
        viewModelScope.launch {
            when (val r = repo.appConfig()) { is Outcome.Ok -> cfg = r.data; is Outcome.Err -> Unit }
            when (val r = repo.pinState()) { is Outcome.Ok -> hasUserPin = r.data.hasUserPin; is Outcome.Err -> Unit }
        }
    }

    fun changePin(current: String, newPin: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            pinBusy = true
            pinMsg = null
            // A blank current PIN is sent as null, and a blank newPin produces the "PIN eliminado"
            // message.
            when (val r = repo.setPin(newPin, current.ifBlank { null })) {
                is Outcome.Ok -> { hasUserPin = r.data; pinMsg = if (newPin.isBlank()) "PIN eliminado" else "PIN actualizado"; onDone(true) }
                is Outcome.Err -> { pinMsg = r.message; onDone(false) }
            }
            // Runs after onDone, so the callback still sees pinBusy as true.
            pinBusy = false
        }
    }
}
