package com.elsazo.app.ui.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.Repository
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * Estado de la pantalla de un evento de TELEVISIÓN (live).
 *
 *   connecting → playing (onConnected) | failed (onFailed)
 *                → retry() vuelve a connecting.
 */
class EventViewModel(private val channelId: Int, private val title: String) : ViewModel() {

    private val repo: Repository = ServiceLocator.repository

    var state by mutableStateOf("connecting")
        private set

    var playUrl by mutableStateOf<String?>(null)
        private set

    /** Logo de la configuración de la app; null si viene vacío. */
    var logo by mutableStateOf<String?>(null)
        private set

    /** Contador de reintentos: sube en retry() y en cada vuelta del watchdog
     * que no encuentra el estado en "playing". */
    var retryTick by mutableStateOf(0)
        private set

    init {
        viewModelScope.launch {
            // On error the logo stays null.
            when (val c = repo.appConfig()) {
                is Outcome.Ok -> logo = c.data.logo?.takeIf { it.isNotBlank() }
                is Outcome.Err -> {}
            }
        }

        viewModelScope.launch {
            // Loops until a URL arrives, pausing 4 s after each error. There is no attempt limit;
            // only cancellation of viewModelScope ends it.
            while (isActive && playUrl == null) {
                when (val r = repo.playUrl("live", channelId, null)) {
                    is Outcome.Ok -> playUrl = r.data
                    is Outcome.Err -> delay(4_000)  // reintenta SOLO si falló
                }
            }
        }

        // Watchdog defensivo: cada ~15s, si NO está en playing, vuelve el indicador a
        // Cargando y pide un reintento. Si ya está en playing, no toca nada.
        viewModelScope.launch {
            while (isActive) {
                delay(15_000)
                // Bumping retryTick while connecting or failed gives observers a new value every
                // 15 s until onConnected sets playing.
                if (state != "playing") { state = "connecting"; retryTick++ }
            }
        }
    }

    fun onConnected() { state = "playing" }

    fun onFailed() {
        // Un fallo después de haber llegado a "playing" se ignora.
        if (state != "playing") state = "failed"
    }

    fun retry() { state = "connecting"; retryTick++ }

    /** True si la hora del evento (primera "H:MM" del título) ya llegó según el
     * reloj del dispositivo. Si el título no trae hora, devuelve false. */
    fun yaPasoLaHora(): Boolean {
        val h = extraerHora(title) ?: return false
        val cal = Calendar.getInstance()
        // Minutes since midnight, the same scale as extraerHora. At 21:00 this is 1260, so a title
        // with 20:45 (1245) counts as reached. Only the time of day is compared, so after midnight
        // it reads as not reached again.
        val ahoraMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        return ahoraMin >= h
    }

    private fun extraerHora(s: String?): Int? {
        if (s.isNullOrBlank()) return null
        // Toma la PRIMERA "H:MM" o "HH:MM" del título y la pasa a minutos del día.
        val m = Regex("""(\d{1,2}):(\d{2})""").find(s) ?: return null
        val hh = m.groupValues[1].toIntOrNull() ?: return null
        val mm = m.groupValues[2].toIntOrNull() ?: return null
        // Only the first match is checked. An invalid one such as 25:10 yields null even if a
        // valid time follows.
        if (hh !in 0..23 || mm !in 0..59) return null
        return hh * 60 + mm
    }
}
