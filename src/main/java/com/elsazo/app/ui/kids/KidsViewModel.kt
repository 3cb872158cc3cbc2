/*
 * Fetches the kids shelves from the shared repository once on creation and exposes them as Compose
 * state, with the loading and error flags set around each fetch.
 */
package com.elsazo.app.ui.kids

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.api.Row
import kotlinx.coroutines.launch

/** Shelves "Niños". */
class KidsViewModel : ViewModel() {
    private val repo = ServiceLocator.repository
    var rows by mutableStateOf<List<Row>>(emptyList())
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)

    init { load() }
    fun load() {
        viewModelScope.launch {
            // Clearing the error first lets a repeat load() hide the old message while it runs; on
            // failure the rows keep their earlier value.
            loading = true; error = null
            when (val r = repo.kidsShelves()) {
                is Outcome.Ok -> rows = r.data
                is Outcome.Err -> error = r.message
            }
            loading = false
        }
    }
}
