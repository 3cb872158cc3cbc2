package com.elsazo.app.ui.nav

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AppNavLifecycleDispose(
    private val procOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
    ) : DisposableEffectResult {
    /**
     * Removing the observer on disposal keeps it from outliving the composable.
     */
    override fun dispose() {
        procOwner.lifecycle.removeObserver(obs)
    }
}
