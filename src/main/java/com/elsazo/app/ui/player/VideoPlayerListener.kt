package com.elsazo.app.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.StreamErrorReporter

class VideoPlayerListener internal constructor(
    private val reportType: String,
    private val reportId: Int,
    private val reportTitle: String,
    private val errorReason: MutableState<String?>,
    private val forceSoftware: MutableState<Boolean>,
    private val errorCanRetry: MutableState<Boolean>,
    private val playing: MutableState<Boolean>,
) : Player.Listener {
  override fun onPlayerError(error: PlaybackException) {
    // Behind-live-window errors set no message, no retry flag and no report.
    if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) return
    val reason = StreamErrorReporter.reasonFor(error)
    errorReason.value = reason
    // Retry is offered only while forceSoftware is false and decoderMode is 0, for the listed
    // codes.
    val canRetry = !forceSoftware.value &&
        ServiceLocator.playback.decoderMode == 0 &&
        error.errorCode in setOf(3003, 3004, 3001, 4003, 4001, 4002, 4005, 4004)
    errorCanRetry.value = canRetry
    StreamErrorReporter.report(
        type = reportType,
        id = if (reportId >= 0) reportId else null,
        title = reportTitle,
        reason = reason,
        detail = error.errorCodeName,
    )
  }

  // Recuperado → quitar el error.
  override fun onIsPlayingChanged(isPlaying: Boolean) {
    // playing follows every change; only starting playback clears the error, and errorCanRetry
    // keeps its last value.
    playing.value = isPlaying
    if (isPlaying) errorReason.value = null
  }
}
