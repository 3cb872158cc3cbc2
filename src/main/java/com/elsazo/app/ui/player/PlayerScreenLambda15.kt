package com.elsazo.app.ui.player

import androidx.compose.runtime.Composer
import com.elsazo.app.data.api.Episode

/**
 * Holds all nineteen arguments so the call can be repeated with any Composer. Fields pass through
 * unchanged, in declaration order.
 */
class PlayerScreenLambda15(
    private val text0: String,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val text3: String,
    private val number4: Int,
    private val text5: String,
    private val text6: String,
    private val optionalNumber7: Int?,
    private val episode: Episode?,
    private val durationMs: Long,
    private val content10: (PlayerMenuSection?, PlayerMenuSection?) -> Unit,
    private val content11: (VodEpisode?, VodEpisode?) -> Unit,
    private val action12: () -> Unit,
    private val text13: String,
    private val number14: Int,
    private val handler15: (Boolean?) -> Unit,
    private val count16: Int,
    private val count17: Int,
    private val count18: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * p1 and p2 always go last, after the captured values.
   */
  override fun invoke(p1: Composer?, p2: Int) {
    playerScreenLambda15(text0, flag1, flag2, text3, number4, text5, text6, optionalNumber7, episode, durationMs, content10, content11, action12, text13, number14, handler15, count16, count17, count18, p1, p2)
  }
}
