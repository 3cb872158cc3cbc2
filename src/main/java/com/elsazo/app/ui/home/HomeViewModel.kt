/*
 * Loads the home sections from the repository when created and exposes them with loading and error
 * as Compose state, alongside the username and expiry date read once from the token store. load
 * shows the loading state and reports failures; reload refreshes in the background without
 * touching loading or error.
 */
package com.elsazo.app.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.api.Section
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {
    private val repo = ServiceLocator.repository
    val username: String = ServiceLocator.tokenStore.username
    val expDate: Long = ServiceLocator.tokenStore.expDate

    var sections by mutableStateOf<List<Section>>(emptyList())
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)

    init { load() }

    fun load() {
        viewModelScope.launch {
            loading = true; error = null
            when (val r = repo.sections()) {
                is Outcome.Ok -> sections = r.data
                is Outcome.Err -> error = r.message
            }
            loading = false
        }
    }

    /** Refresco silencioso. */
    fun reload() {
        viewModelScope.launch {
            // On failure the old sections stay on screen and no error is shown.
            when (val r = repo.sections()) {
                is Outcome.Ok -> sections = r.data
                is Outcome.Err -> { /* mantenemos lo anterior */ }
            }
        }
    }
}
