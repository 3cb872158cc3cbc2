/*
 * Keeps the login form's fields as Compose state, checks them, then calls the repository's login
 * in the view model scope, setting loading and error around the call and running the callback on
 * success.
 */
package com.elsazo.app.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.Outcome
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {
    private val repo = ServiceLocator.repository

    var username by mutableStateOf("")
    var password by mutableStateOf("")
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun submit(onSuccess: () -> Unit) {
        // Whitespace-only input counts as blank, so it is rejected before any login call.
        if (username.isBlank() || password.isBlank()) {
            error = "Ingresa usuario y contraseña"
            return
        }
        viewModelScope.launch {
            loading = true
            error = null
            when (val r = repo.login(username, password)) {
                is Outcome.Ok -> onSuccess()
                is Outcome.Err -> error = r.message
            }
            // Runs after either branch.
            loading = false
        }
    }
}
