package com.elsazo.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

/**
 * Dispose releases the player, so it is unusable once this effect ends.
 */
class ProgressReleaseDisposable(
    private val scope: DisposableEffectScope,
    private val exo: ExoPlayer,
    private val onProgress: (Long, Long) -> Unit
) : DisposableEffectResult {
    /**
     * An unknown ExoPlayer duration is negative, so it is reported as 0.
     */
    override fun dispose() {
        // Report the last position before releasing; failures are ignored so release always runs
        runCatching { onProgress(exo.currentPosition, exo.duration.coerceAtLeast(0)) }
        exo.release()
    }
}
