package com.elsazo.app.ui.player

import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.api.Episode

import java.io.File

import kotlinx.coroutines.launch

/**
 * A non-null localPath takes priority: it skips both URL resolution and all metadata loading,
 * leaving metaTitle, metaPoster and nextEp null.
 */
class PlayerViewModel(type: String, id: Int, ext: String?, seriesId: Int?, localPath: String?) : ViewModel() {
    private val repo = ServiceLocator.repository

    var url by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
    var loading by mutableStateOf(true)
    // Next episode target (episodes only): taken from the flat list in player order when metadata loads.
    var nextEp by mutableStateOf<Episode?>(null)
    // Every episode of the series with its season, for the player menu (episodes only).
    var episodes by mutableStateOf<List<VodEpisode>>(emptyList())
    // Title/poster of what is being played (episodes + movies; null until loaded).
    var metaTitle by mutableStateOf<String?>(null)
    var metaPoster by mutableStateOf<String?>(null)

    init {
        if (localPath != null) {
            // Local offline copy — no network needed.
            url = Uri.fromFile(File(localPath)).toString()
            loading = false
        } else {
            // Runs separately from the metadata coroutines, so resolving the URL is never held up
            // by title loading.
            viewModelScope.launch {
                when (val r = repo.playUrl(type, id, ext)) {
                    is Outcome.Ok -> url = r.data
                    is Outcome.Err -> error = r.message
                }
                // Cleared on both outcomes, so the UI ends with either url or error set.
                loading = false
            }
            // Episodes: load show/episode titles and resolve the next episode.
            if (type == "episode" && seriesId != null) {
                // Metadata failures are ignored and never set error, so playback is unaffected.
                viewModelScope.launch {
                    when (val r = repo.title("series", seriesId)) {
                        is Outcome.Ok -> {
                            val d = r.data
                            metaPoster = d.poster
                            // Flatten all episodes in player order, then derive title + next purely from `id`.
                            episodes = d.seasons.orEmpty().sortedBy { it.season }
                                .flatMap { s -> s.episodes.sortedBy { it.num }.map { VodEpisode(s.season, it) } }
                            val flat = episodes.map { it.episode }
                            // -1 when this id is missing from the series; then title and next stay
                            // null.
                            val idx = flat.indexOfFirst { it.id == id }
                            if (idx >= 0) metaTitle = flat[idx].title ?: d.title
                            // The last episode in order leaves nextEp null.
                            if (idx >= 0 && idx + 1 < flat.size) nextEp = flat[idx + 1]
                        }
                        is Outcome.Err -> {}
                    }
                }
            } else if (type == "movie") {
                viewModelScope.launch {
                    when (val r = repo.title("movie", id)) {
                        is Outcome.Ok -> {
                            metaTitle = r.data.title
                            metaPoster = r.data.poster
                        }
                        is Outcome.Err -> {}
                    }
                }
            }
        }
    }
}
