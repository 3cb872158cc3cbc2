/*
 * Runs a debounced search as the query changes and publishes results, fallback suggestions and
 * loading flags as Compose state. Each call to onQuery cancels the previous job, so only the
 * newest term can write results, and an empty search falls back to discover.
 */
package com.elsazo.app.ui.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.api.Item
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchViewModel(private val type: String? = null) : ViewModel() {

    private val repo = ServiceLocator.repository

    var query by mutableStateOf("")
        private set
    var items by mutableStateOf<List<Item>>(emptyList())
        private set
    /** Resultados de discover cuando la búsqueda no devuelve nada. */
    var requestable by mutableStateOf<List<Item>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    /** true una vez se ha completado al menos una búsqueda (distingue "esperando" de "sin resultados"). */
    var searched by mutableStateOf(false)
        private set

    private var job: Job? = null

    fun onQuery(q: String) {
        query = q
        // Cancelling also aborts a pending delay, so each keystroke within 350 ms restarts the
        // wait.
        job?.cancel()
        val term = q.trim()
        // A term under two characters after trimming, such as " a ", clears everything and resets
        // searched to the waiting state.
        if (term.length < 2) { items = emptyList(); requestable = emptyList(); loading = false; searched = false; return }
        job = viewModelScope.launch {
            delay(350) // debounce
            loading = true; requestable = emptyList()

            val r = repo.search(term, type = type)
            // A failed search is treated as empty and falls through to discover.
            items = if (r is Outcome.Ok) r.data else emptyList()
            if (items.isNotEmpty()) { loading = false; searched = true; return@launch }

            // búsqueda vacía → discover
            val d = repo.discover(term, type)
            if (d is Outcome.Ok) requestable = d.data
            loading = false; searched = true
        }
    }
}
