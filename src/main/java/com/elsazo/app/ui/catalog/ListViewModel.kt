package com.elsazo.app.ui.catalog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.ContentKind
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.api.Item
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Alphabetical, paged catalog listing, optionally filtered by provider, group and first letter. */
class ListViewModel(
    private val kind: ContentKind,
    private val provider: String?,
    private val group: String?,
) : ViewModel() {
    private val repo = ServiceLocator.repository

    var items by mutableStateOf<List<Item>>(emptyList())
    var letter by mutableStateOf<String?>(null)
    var page by mutableStateOf(1)
    var hasMore by mutableStateOf(false)
    /**
     * Starts true so loadMore does nothing until the first reload has finished.
     */
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)

    /** The page fetch in flight. A reload cancels it, so no reply for an old letter lands in the list. */
    private var fetch: Job? = null

    init { reload() }
    fun chooseLetter(l: String?) { letter = l; reload() }

    fun reload() {
        // Reset before the launch so page is already 1 while the first page is fetched.
        page = 1
        fetch?.cancel()
        fetch = viewModelScope.launch {
            loading = true; error = null
            // Always requests page 1 and replaces items, so a letter change never mixes in rows
            // from the old filter.
            when (val r = repo.list(kind, provider, group, sort = "alpha", letter = letter, page = 1)) {
                is Outcome.Ok -> { items = r.data.items ?: emptyList(); hasMore = r.data.hasMore }
                is Outcome.Err -> error = r.message
            }
            loading = false
        }
    }
    fun loadMore() {
        if (loading || !hasMore) return
        // Set before the launch, so a second call before this page arrives is dropped.
        loading = true
        fetch = viewModelScope.launch {
            // Page only advances on success, so after an error the next call asks for the same
            // page again.
            val next = page + 1
            when (val r = repo.list(kind, provider, group, sort = "alpha", letter = letter, page = next)) {
                is Outcome.Ok -> { items = items + (r.data.items ?: emptyList()); hasMore = r.data.hasMore; page = next }
                is Outcome.Err -> {}
            }
            loading = false
        }
    }
}
