/*
 * Keeps the state of one title's detail screen as Compose state and loads it as soon as the view
 * model is created. load fills detail or error from the repository; request needs a loaded detail
 * and sends a single content request for it, with requesting and requested guarding against
 * repeats.
 */
package com.elsazo.app.ui.detail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.api.TitleDetail
import kotlinx.coroutines.launch

class DetailViewModel(private val type: String, private val id: Int) : ViewModel() {
    private val repo = ServiceLocator.repository
    var detail by mutableStateOf<TitleDetail?>(null)
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    var selectedSeason by mutableStateOf(0)
    var requesting by mutableStateOf(false)
    var requested by mutableStateOf(false)
    var requestMsg by mutableStateOf<String?>(null)

    init { load() }

    fun load() {
        viewModelScope.launch {
            loading = true; error = null
            when (val r = repo.title(type, id)) {
                is Outcome.Ok -> detail = r.data
                is Outcome.Err -> error = r.message
            }
            loading = false
        }
    }

    fun request() {
        // Ignored until load has produced a detail.
        val d = detail ?: return
        // Blocks a second send while one is in flight or after success; a failure leaves requested
        // false so the user can try again.
        if (requesting || requested) return
        viewModelScope.launch {
            requesting = true
            val r = repo.requestContent(
                tmdbId = (d.tmdbId ?: d.id), type = d.type,
                title = d.title ?: "", year = d.year, poster = d.poster
            )
            when (r) {
                is Outcome.Ok -> { requested = true; requestMsg = r.data }
                is Outcome.Err -> requestMsg = r.message ?: "No se pudo enviar la solicitud"
            }
            requesting = false
        }
    }
}
