package com.elsazo.app.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.api.LiveCategory
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Lista de canales por categorías.
 *  Refresco: al abrir (refreshOnOpen), al volver al foco si pasaron ≥30 s
 *  (refreshIfStale) y cada 60 s por defecto mientras corre el bucle (startAutoRefresh). */
class ChannelsViewModel(private val isEvents: Boolean, private val section: String? = null) : ViewModel() {
    private val repo = ServiceLocator.repository
    var categories by mutableStateOf<List<LiveCategory>>(emptyList())
    var selected by mutableStateOf(0)
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)

    /**
     * Set only after a successful load. Zero means no load has succeeded yet, so refreshIfStale
     * always fetches until one does.
     */
    private var lastLoadMs = 0L
    private var autoJob: Job? = null

    init { load() }

    var refreshing by mutableStateOf(false)
        private set

    fun load() {
        viewModelScope.launch {
            loading = true; error = null
            cargar()
            loading = false
        }
    }

    /** Al volver al foco: refresco silencioso, pero sólo si han pasado ≥30 s desde la última
     *  carga. */
    fun refreshIfStale() {
        // For example, a load at 10 000 ms followed by focus at 35 000 ms is skipped (25 s gap),
        // while focus at 41 000 ms reloads.
        if (System.currentTimeMillis() - lastLoadMs < 30_000) return
        viewModelScope.launch { cargar() }
    }

    /** Refresco silencioso al abrir la pantalla. No muestra overlays de loading; si falla
     *  y ya hay datos en memoria, se conservan (cargar() ya controla eso). */
    fun refreshOnOpen() {
        viewModelScope.launch { cargar() }
    }

    /** Refresco manual: marca `refreshing` mientras carga; se ignora si ya hay uno en curso. */
    fun forceRefresh() {
        // A call made while a manual refresh is still loading is dropped rather than queued.
        if (refreshing) return
        viewModelScope.launch {
            refreshing = true
            cargar()
            refreshing = false
        }
    }

    /** Arranca el bucle de refresco cada `everyMs` (60 s por defecto). No duplica (idempotente si ya corre). */
    fun startAutoRefresh(everyMs: Long = 60_000L) {
        // A second call while the loop runs keeps the existing job and ignores the new everyMs.
        if (autoJob?.isActive == true) return
        autoJob = viewModelScope.launch {
            while (true) {
                // The delay comes first, so the first automatic load happens one full interval
                // after the start.
                delay(everyMs)
                cargar()
            }
        }
    }

    fun stopAutoRefresh() {
        autoJob?.cancel()
        // Clearing the job lets a later startAutoRefresh launch a new loop.
        autoJob = null
    }

    /** Pide los datos a la fuente y actualiza categorías. `selected` se conserva (índice estable).
     *  Si falla pero ya hay datos en memoria, se queda con ellos — no machaca la pantalla
     *  con un error en un refresco silencioso. */
    private suspend fun cargar() {
        // isEvents is fixed at construction, so one instance only ever reads one source.
        val r = if (isEvents) repo.events() else repo.live(section)
        when (r) {
            is Outcome.Ok -> {
                categories = r.data
                error = null   // a refresh that succeeds after a failed first load shows the channels
                lastLoadMs = System.currentTimeMillis()
            }
            is Outcome.Err -> if (categories.isEmpty()) error = r.message
        }
    }
}
