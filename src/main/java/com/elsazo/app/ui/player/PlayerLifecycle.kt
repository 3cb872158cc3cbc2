/*
 * Pauses the given player through a process-wide lifecycle observer that is attached while this
 * composable is in composition and sets playWhenReady to false on ON_STOP.
 */
package com.elsazo.app.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

/** Pause the player when the whole app is backgrounded. */
@Composable
fun PauseWhenBackgrounded(player: ExoPlayer) {
    DisposableEffect(player) {
        val owner = ProcessLifecycleOwner.get()
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.playWhenReady = false
        }
        owner.lifecycle.addObserver(obs)
        // Keyed on player, so a new player detaches the old observer first, and a disposed player
        // is no longer paused.
        onDispose { owner.lifecycle.removeObserver(obs) }
    }
}
