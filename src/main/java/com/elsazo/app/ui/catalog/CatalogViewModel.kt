/*
 * Holds catalog rows for one content kind and optional section as Compose state, and loads them on
 * creation. A spinner-driven load, a silent revalidation and a guarded forced refresh all run the
 * same fetch, and each replaces rows whenever the fetch succeeds.
 */
package com.elsazo.app.ui.catalog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.ContentKind
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.Repository
import com.elsazo.app.data.api.Row
import kotlinx.coroutines.launch

class CatalogViewModel(private val kind: ContentKind, private val section: String? = null) : ViewModel() {
    private val repo: Repository = ServiceLocator.repository
    /** Filas devueltas por seriesMixed/moviesMixed para la sección indicada. */
    var rows by mutableStateOf<List<Row>>(emptyList())
    var loading by mutableStateOf(true)
    var refreshing by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null)

    init { load() }

    fun load() { viewModelScope.launch { loading = true; error = null; cargar(); loading = false } }

    /** Revalidación al abrir sin bloquear la UI: no toca loading y el resultado sustituye las filas al llegar. */
    fun refreshOnOpen() { viewModelScope.launch { cargar() } }

    /**
     * Calls made while a forced refresh is still running are ignored.
     */
    fun forceRefresh() { if (refreshing) return; viewModelScope.launch { refreshing = true; cargar(); refreshing = false } }

    private suspend fun cargar() {
        val r = if (kind == ContentKind.SERIES) repo.seriesMixed(section) else repo.moviesMixed(section)
        // On failure the rows already shown stay visible, and error is set only when there is
        // nothing to show.
        when (r) {
            is Outcome.Ok -> rows = r.data
            is Outcome.Err -> if (rows.isEmpty()) error = r.message
        }
    }
}
