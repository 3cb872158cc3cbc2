package com.elsazo.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Detaches only the listener on dispose; the player stays unreleased.
 */
class ExoListenerDisposable(
    private val exo: ExoPlayer,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() = exo.removeListener(listener)
}
