package com.elsazo.app.ui.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.TitleDetail
import com.elsazo.app.ui.DownloadButton

internal class ResumeAndPlayRow(
    private val detail: TitleDetail,
    private val firstFocus: FocusRequester,
    private val onPlay: (String, Int?, String, Int?, Boolean) -> Unit,
    private val toggleFav: () -> Unit,
    private val isFav: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Example: with a duration of 6,000,000 ms, resume is offered for positions above 30,000
        // ms and below 5,700,000 ms. A duration of 0 removes the upper bound.
        val resume = ServiceLocator.continueStore.get("movie", detail.id)
        // Se ofrece reanudar tras 30 s vistos y antes del 95 % de la duracion (o si no se conoce).
        val hasResume = resume != null &&
            resume.position > 30_000L &&
            (resume.duration == 0L || resume.position < resume.duration * 0.95)
        // Every play and download call falls back to "mp4" when detail.ext is null.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Exactly one button per branch takes firstFocus. When resuming, that is the resume
            // button.
            if (hasResume) {
                PlayButton(
                    focus = Modifier.focusRequester(firstFocus),
                    text = "Continuar viendo",
                    onClick = { onPlay("movie", detail.id, detail.ext ?: "mp4", null, false) },
                )
                // Same call as above except for the final flag, which is true here.
                PlayButton(
                    icon = Icons.Filled.Replay,
                    text = "Desde el comienzo",
                    onClick = { onPlay("movie", detail.id, detail.ext ?: "mp4", null, true) },
                )
            } else {
                PlayButton(
                    focus = Modifier.focusRequester(firstFocus),
                    onClick = { onPlay("movie", detail.id, detail.ext ?: "mp4", null, false) },
                )
            }
            FavButton(onClick = toggleFav, active = isFav.value)
            // The download button appears only when branding enables downloads.
            if (ServiceLocator.branding.downloadsEnabled) {
                DownloadButton(
                    "movie",
                    detail.id,
                    detail.ext ?: "mp4",
                    null,
                    detail.title,
                    detail.poster,
                )
            }
        }
    }
}
