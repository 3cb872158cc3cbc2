package com.elsazo.app.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned from a DisposableEffect, so leaving composition clears updateVisible.
 */
class UpdateVisibleDisposable : DisposableEffectResult {
    override fun dispose() {
        OverlayState.updateVisible = false
    }
}
