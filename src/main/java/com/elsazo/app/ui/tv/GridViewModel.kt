package com.elsazo.app.ui.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.ContentKind
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.api.Item
import kotlinx.coroutines.launch

class GridViewModel(
    private val kind: ContentKind,
    private val provider: String?,
    private val group: String?,
    private val all: Boolean = false,
) : ViewModel() {

    private val repo = ServiceLocator.repository

    var items by mutableStateOf<List<Item>>(emptyList())
        private set
    var loading by mutableStateOf(true)
        private set
    var loadingMore by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    private var page = 1
    /**
     * Stays false until a first page arrives, so loadMore does nothing before then.
     */
    private var hasMore = false

    /** true mientras corre [forceRefresh]. */
    var refreshing by mutableStateOf(false)
        private set

    init {
        loadFirst()
    }

    fun reload() = loadFirst()

    private fun loadFirst() {
        viewModelScope.launch {
            loading = true; error = null
            cargarPrimera(mostrarCargando = true)
            loading = false
        }
    }

    /**
     * Recarga la primera página en segundo plano, sin spinner ni borrar la lista ya cargada.
     */
    fun refreshOnOpen() {
        viewModelScope.launch { cargarPrimera(mostrarCargando = false) }
    }

    /**
     * Recarga la primera página marcando [refreshing]; ignora la llamada si ya hay una en curso.
     */
    fun forceRefresh() {
        if (refreshing) return
        viewModelScope.launch {
            refreshing = true
            cargarPrimera(mostrarCargando = false)
            refreshing = false
        }
    }

    /**
     * Carga la primera página en orden alfabético. Ante fallo solo se muestra el error si
     * no hay nada cargado, para no tapar la lista que ya se veía.
     */
    private suspend fun cargarPrimera(mostrarCargando: Boolean) {
        when (val r = repo.list(kind, provider, group, "alpha", page = 1, all = all)) {
            is Outcome.Ok -> {
                // Resets page to 1 so the next loadMore asks for page 2; a null item list counts
                // as empty.
                items = r.data.items ?: emptyList(); hasMore = r.data.hasMore; page = 1
            }
            is Outcome.Err -> if (items.isEmpty()) error = r.message
        }
    }

    fun loadMore() {
        // Skips while the first load or another page is in flight, and once the server reports no
        // more pages.
        if (loadingMore || loading || !hasMore) return
        viewModelScope.launch {
            loadingMore = true
            val r = repo.list(kind, provider, group, "alpha", page = page + 1, all = all)
            if (r is Outcome.Ok) {
                // page only advances on success, so a failed page is requested again with the same
                // number on the next call; a failure leaves the list untouched.
                items = items + (r.data.items ?: emptyList()); hasMore = r.data.hasMore; page += 1
            }
            loadingMore = false
        }
    }
}
