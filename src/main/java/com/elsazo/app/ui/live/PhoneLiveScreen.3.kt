package com.elsazo.app.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import com.elsazo.app.core.PlaybackPrefs
import com.elsazo.app.data.api.EpgItem
import com.elsazo.app.ui.player.surfacePlayerView
import com.elsazo.app.ui.theme.raidMuted
import com.elsazo.app.ui.theme.raidRed
import com.elsazo.app.ui.theme.raidText

@Composable
private fun PlayerPane(
    player: ExoPlayer,
    error: String?,
    showSurface: Boolean,
    controller: Boolean,
    onTap: (() -> Unit)?,
    onFullscreen: ((Boolean) -> Unit)?,
    modifier: Modifier,
    resize: Int = 0,
) {
    val tap = onTap
    Box(
        modifier
            .background(Color.Black)
            .let { if (tap != null) it.clickable(onClick = tap) else it },
        contentAlignment = Alignment.Center,
    ) {
        // When the surface is hidden, no view is created here, so this pane never attaches the
        // player and shows a placeholder instead.
        if (showSurface) {
            // The player, controller flag and fullscreen listener are applied only when the view
            // is first created, so later changes to them do not reach it; only the resize mode is
            // re-read on recomposition.
            AndroidView(
                factory = { c ->
                    surfacePlayerView(c).apply {
                        useController = controller
                        this.player = player
                        this.resizeMode = PlaybackPrefs.resizeExo(resize)
                        // The fullscreen button gets a listener only when a callback is given.
                        onFullscreen?.let { cb ->
                            setFullscreenButtonClickListener { isFull -> cb(isFull) }
                        }
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { pv -> pv.resizeMode = PlaybackPrefs.resizeExo(resize) },
                onRelease = { pv -> pv.player = null },
            )
        } else {
            Text(
                "Reproduciendo en pantalla completa",
                color = raidMuted,
                fontSize = 12.sp,
                modifier = Modifier.padding(12.dp),
            )
        }
        // Later children of a Box draw on top, so the error text overlays the video or the
        // placeholder.
        error?.let {
            Text(
                it,
                color = Color.White,
                fontSize = 12.sp,
                modifier = Modifier.padding(12.dp),
            )
        }
    }
}

@Composable
private fun VDiv() = Box(Modifier.fillMaxHeight().width(1.dp).background(Color.White.copy(alpha = 0.08f)))

@Composable
private fun EpgList(channelTitle: String?, epg: List<EpgItem>, accent: Color, modifier: Modifier) =
    LazyColumn(modifier.background(Color.Black.copy(alpha = 0.2f)).padding(horizontal = 12.dp)) {
        // The header row is always present; a null title shows as empty text.
        item {
            Text(
                channelTitle.orEmpty(),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(vertical = 8.dp)
            )
        }
        // An empty guide still yields the header plus one placeholder row.
        if (epg.isEmpty()) {
            item {
                Text(
                    "Sin información de programa",
                    color = raidMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
            }
        } else {
            itemsIndexed(epg) { _, e ->
                val cur = EpgTime.isCurrent(e.startTime, e.endTime)
                // A program that has ended gets the VOD tag; the !cur check keeps the tag off the
                // highlighted row if both checks hold at once.
                val live = EpgTime.isPast(e.endTime) && !cur
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (cur) accent.copy(alpha = 0.18f) else Color.Transparent)
                        .padding(vertical = 6.dp, horizontal = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A fixed-width time column keeps titles aligned across rows.
                    Column(Modifier.width(52.dp)) {
                        Text(EpgTime.fmt(e.startTime), color = if (cur) accent else raidMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        if (live) {
                            Text("VOD", color = raidRed, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                    // The title takes the width left after the time column and is cut to two
                    // lines.
                    Text(
                        e.name.orEmpty(),
                        color = if (cur) Color.White else raidText,
                        fontWeight = if (cur) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
