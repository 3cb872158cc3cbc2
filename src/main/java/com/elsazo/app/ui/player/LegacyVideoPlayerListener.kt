package com.elsazo.app.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.elsazo.app.core.StreamErrorReporter

/**
 * For live streams errors are never shown or reported; each failure bumps reconnectTick instead.
 */
class LegacyVideoPlayerListener internal constructor(
    private val isLive: Boolean,
    private val reportType: String,
    private val reportId: Int,
    private val reportTitle: String,
    private val reconnectTick: MutableState<Int>,
    private val errorReason: MutableState<String?>,
    private val reconnecting: MutableState<Boolean>,
    private val reconnectTries: MutableState<Int>,
) : Player.Listener {
  override fun onPlayerError(error: PlaybackException) {
    // En directo: pedir una reconexión en vez de rendirse.
    if (isLive) {
      // Incrementing makes every failure a new value, so observers react again to repeated errors.
      reconnectTick.value += 1
      return
    }
    // Falling behind the live window is neither shown nor reported.
    if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) return
    val reason = StreamErrorReporter.reasonFor(error)
    errorReason.value = reason
    // A negative reportId is sent with no id.
    StreamErrorReporter.report(
        type = reportType,
        id = if (reportId >= 0) reportId else null,
        title = reportTitle,
        reason = reason,
        detail = error.errorCodeName,
    )
  }

  override fun onPlaybackStateChanged(state: Int) {
    // En live, STATE_ENDED — reintentar.
    if (isLive && state == Player.STATE_ENDED) reconnectTick.value += 1
  }

  // Recuperado: limpiar el estado de error y de reconexión.
  override fun onIsPlayingChanged(isPlaying: Boolean) {
    if (isPlaying) {
      errorReason.value = null
      reconnecting.value = false
      reconnectTries.value = 0
    }
  }
}
