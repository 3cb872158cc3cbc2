/*
 * Loads adult content items of one type from the repository and exposes items, loading and error
 * as Compose state. init runs the first load, and load can be called again to retry.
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
import kotlinx.coroutines.launch

/** Lista de contenido para adultos por tipo. */
class AdultsListViewModel(private val type: String) : ViewModel() {
    private val repo = ServiceLocator.repository
    var items by mutableStateOf<List<Item>>(emptyList()); private set
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set

    init { load() }
    fun load() {
        viewModelScope.launch {
            loading = true; error = null
            // On Err the previous items are kept and only error is set.
            when (val r = repo.adultsItems(type)) {
                is Outcome.Ok -> items = r.data
                is Outcome.Err -> error = r.message
            }
            loading = false
        }
    }
}
