package com.elsazo.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class LegacyVideoPlayerListenerRemoval(
    private val exo: ExoPlayer,
    private val listener: LegacyVideoPlayerListener,
) : DisposableEffectResult {
  /**
   * Detaches the listener when the effect ends, so old state stops updating.
   */
  override fun dispose() {
    exo.removeListener(listener)
  }
}
