package com.elsazo.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elsazo.app.core.PlaybackPrefs

internal class LanguagePrefRow(
    private val prefs: PlaybackPrefs,
    private val audio: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Shows the current audio label. Clicking hands prefs and the audio state to cycleAudio.
        PrefRow("Idioma", PlaybackPrefs.audioLabel(audio.value)) { cycleAudio(prefs, audio) }
    }
}
