package com.elsazo.app.ui.tv

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.api.Channel
import com.elsazo.app.ui.player.liveMediaItem
import kotlinx.coroutines.launch

/** Assign `ch` to [slot] (loads & plays it) or clear the slot when null. */
private fun assignChannel(
    slots: androidx.compose.runtime.snapshots.SnapshotStateList<Channel?>,
    players: List<ExoPlayer>,
    loadingSlot: androidx.compose.runtime.snapshots.SnapshotStateList<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    focused: MutableState<Int>,
    slot: Int,
    ch: Channel?,
) {
    slots[slot] = ch
    val p = players[slot]
    if (ch == null) {
        loadingSlot[slot] = false
        // Player errors while clearing are swallowed, so clearing never throws.
        runCatching { p.stop(); p.clearMediaItems() }
        return
    }
    loadingSlot[slot] = true
    scope.launch {
        when (val r = ServiceLocator.repository.playUrl("live", ch.id, null)) {
            is Outcome.Ok -> runCatching {
                p.setMediaItem(liveMediaItem(r.data))
                p.prepare(); p.playWhenReady = true
                // Focus is read when the load finishes, so only the slot focused at that moment
                // plays audibly.
                p.volume = if (slot == focused.value) 1f else 0f
            }
            is Outcome.Err -> Unit
        }
        // Runs after both Ok and Err, so the loading flag is always cleared.
        loadingSlot[slot] = false
    }
}

/** Move focus by (dx, dy) in the grid; ignored when the target lies outside the grid or past [count]. */
private fun moveFocus(cols: Int, rows: Int, count: Int, focused: MutableState<Int>, dx: Int, dy: Int) {
    val f = focused.value
    val r = f / cols; val c = f % cols
    val nr = r + dy; val nc = c + dx
    // Checking column and row separately stops a move off the right edge from wrapping into the
    // next row. With cols=2, moving right from index 1 gives nc=2, which is ignored rather than
    // landing on index 2.
    if (nc !in 0 until cols || nr !in 0 until rows) return
    val ni = nr * cols + nc
    // The last row may be only partly filled. With cols=2, rows=2, count=3, moving down from index
    // 1 gives 3, which is ignored.
    if (ni in 0 until count) focused.value = ni
}

/**
 * Closes the picker after assigning the channel.
 */
private fun onChannelPicked(
    slot: Int,
    slots: androidx.compose.runtime.snapshots.SnapshotStateList<Channel?>,
    players: List<ExoPlayer>,
    loadingSlot: androidx.compose.runtime.snapshots.SnapshotStateList<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    focused: MutableState<Int>,
    picker: MutableState<Int?>,
    ch: Channel,
) { assignChannel(slots, players, loadingSlot, scope, focused, slot, ch); picker.value = null }

private fun onSlotCleared(
    slot: Int,
    slots: androidx.compose.runtime.snapshots.SnapshotStateList<Channel?>,
    players: List<ExoPlayer>,
    loadingSlot: androidx.compose.runtime.snapshots.SnapshotStateList<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    focused: MutableState<Int>,
    picker: MutableState<Int?>,
) { assignChannel(slots, players, loadingSlot, scope, focused, slot, null); picker.value = null }
