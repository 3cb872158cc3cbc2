package com.elsazo.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elsazo.app.core.PlaybackPrefs

internal class SubtitlePrefRow(
    private val prefs: PlaybackPrefs,
    private val sub: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Shows the current subtitle label. Clicking hands prefs and the sub state to cycleSub.
        PrefRow("Subtítulos", PlaybackPrefs.subLabel(sub.value)) { cycleSub(prefs, sub) }
    }
}
