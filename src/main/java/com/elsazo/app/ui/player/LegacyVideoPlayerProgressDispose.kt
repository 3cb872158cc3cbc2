package com.elsazo.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

class LegacyVideoPlayerProgressDispose(
    private val scope: DisposableEffectScope,
    private val exo: ExoPlayer,
    private val onProgress: (Long, Long) -> Unit,
) : DisposableEffectResult {
  override fun dispose() {
    val scope = scope
    // Reports the last position before release; a negative duration becomes 0, and a throwing
    // callback cannot skip release.
    runCatching { onProgress(exo.currentPosition, exo.duration.coerceAtLeast(0L)) }
    exo.release()
  }
}
