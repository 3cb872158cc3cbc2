package com.elsazo.app.ui.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.Repository
import com.elsazo.app.data.api.Channel
import com.elsazo.app.data.api.Item
import kotlinx.coroutines.launch

/** Favoritos: canales favoritados (en vivo) + películas y
 *  series favoritadas (guardadas localmente con su título/póster). */
class FavoritesViewModel : ViewModel() {

    private val repo: Repository = ServiceLocator.repository
    private val fav = ServiceLocator.favorites

    var channels by mutableStateOf<List<Channel>>(emptyList())
        private set
    var movies by mutableStateOf<List<Item>>(emptyList())
        private set
    var series by mutableStateOf<List<Item>>(emptyList())
        private set
    /** Cargando solo la parte de canales (red). Las películas y series salen
     *  del store local al instante, sin esperar. */
    var loading by mutableStateOf(true)
        private set

    init { load() }

    fun load() {
        // VOD y series salen del store local al instante.
        movies = fav.items("vod").map { Item(it.id, it.type, it.title, it.poster) }
        series = fav.items("series").map { Item(it.id, it.type, it.title, it.poster) }
        // Canales requieren la red (live).
        viewModelScope.launch {
            loading = true
            val ids = fav.ids()
            // With no favorite ids the network call is skipped and the list is cleared.
            if (ids.isEmpty()) { channels = emptyList(); loading = false; return@launch }
            // On error the previous channels list is kept and loading still ends.
            when (val r = repo.live()) {
                is Outcome.Ok -> channels = r.data
                    .flatMap { it.channels }.distinctBy { it.id }
                    .filter { it.id in ids }
                is Outcome.Err -> {}
            }
            loading = false
        }
    }
}
