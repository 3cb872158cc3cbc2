package com.elsazo.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Tracks user activity for the idle screensaver. */
object ScreensaverState {
    var lastPoke by mutableStateOf(System.currentTimeMillis())
    var active by mutableStateOf(false)

    // Whether media is playing: either a player screen is shown (presentCount > 0)
    // or playback has been reported through actuallyPlaying.
    private var presentCount by mutableStateOf(0)
    var actuallyPlaying by mutableStateOf(false)

    val playing: Boolean
        get() = presentCount > 0 || actuallyPlaying

    /** Called when a player screen is shown; pair with [leavePlayer]. */
    fun enterPlayer() { presentCount += 1 }
    /**
     * Unmatched leaves cannot go below zero; the last leave also clears actuallyPlaying.
     */
    fun leavePlayer() { presentCount = (presentCount - 1).coerceAtLeast(0); if (presentCount == 0) actuallyPlaying = false }

    fun poke() {
        lastPoke = System.currentTimeMillis()
        if (active) active = false
    }

    /**
     * Besides hiding the screensaver, this refreshes lastPoke exactly like poke.
     */
    fun dismiss() { active = false; lastPoke = System.currentTimeMillis() }
}
