package com.elsazo.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.elsazo.app.ui.ScreensaverState

class PlayerScreenDisposeEffect(
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
  override fun dispose() {
    ScreensaverState.leavePlayer()
    // A minimized live player resumes when this screen leaves; a failing play() is ignored.
    if (LivePlayback.active && LivePlayback.minimized) {
      val it = LivePlayback.player
      if (it != null) {
        val scope = scope
        runCatching { it.play() }
      }
    }
  }
}
