package com.elsazo.app.ui.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.Repository
import com.elsazo.app.data.api.SpotlightResponse
import kotlinx.coroutines.launch

/**
 * SpotlightViewModel — estado del detalle (spotlight) de un contenido.
 *
 * Pide el detalle por slug al repositorio. Si una recarga falla y ya
 * había datos, se conserva lo que había en pantalla en vez de mostrar
 * el error.
 */
class SpotlightViewModel : ViewModel() {
    private val repo: Repository = ServiceLocator.repository

    var data by mutableStateOf<SpotlightResponse?>(null)
        private set

    /**
     * Starts as true so the panel shows loading before the first load call.
     */
    var loading by mutableStateOf(true)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    /** Último slug pedido. */
    private var lastSlug: String? = null

    fun load(slug: String) {
        lastSlug = slug
        viewModelScope.launch {
            loading = true
            error = null
            // loading is cleared only after the request for the last slug asked for ends, whether it
            // succeeds or fails.
            cargar(slug)
            if (slug == lastSlug) loading = false   // a newer load clears it when its own reply arrives
        }
    }

    /**
     * Vuelve a pedir el detalle del [slug] SIN marcar `loading`. Se llama al
     * volver a abrir el panel: el contenido anterior sigue visible y, cuando
     * llega la respuesta, se reemplaza por el nuevo. Si falla y ya había
     * datos en pantalla, se conservan en vez de dejar el panel vacío.
     */
    fun refreshOnOpen(slug: String) {
        lastSlug = slug
        // Does not touch loading or error. The previous data stays visible until the response
        // arrives.
        viewModelScope.launch { cargar(slug) }
    }

    private suspend fun cargar(slug: String) {
        // On error, the message is only set when nothing has loaded yet. Otherwise the existing
        // data is kept. A reply for a slug that is no longer the last one asked for is dropped.
        when (val r = repo.spotlight(slug)) {
            is Outcome.Ok -> if (slug == lastSlug) data = r.data
            is Outcome.Err -> if (data == null && slug == lastSlug) error = r.message
        }
    }
}
