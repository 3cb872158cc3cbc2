/*
 * Plays live TV inside a guide that switches between a category list and the channels of one
 * category, with the current channel's video and schedule beside it. Categories come from a
 * ChannelsViewModel held per section slug, and a single player from LivePlayback is kept for the
 * whole time the screen is shown. Choosing a channel sets current, and an effect keyed on its id
 * resolves the stream URL, starts playback, reports the start to LivePlayback and loads the EPG.
 * Mode, current channel, fullscreen flag, EPG and play error are local state shared by the list,
 * the back handler and the player view. Leaving composition ends screensaver suppression and stops
 * live playback.
 */
package com.elsazo.app.ui.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.exoplayer.ExoPlayer
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.api.Channel
import com.elsazo.app.data.api.EpgItem
import com.elsazo.app.ui.ScreensaverState
import com.elsazo.app.ui.live.ChannelsViewModel
import com.elsazo.app.ui.live.EpgTime
import com.elsazo.app.ui.player.LivePlayback
import com.elsazo.app.ui.player.PauseWhenBackgrounded
import com.elsazo.app.ui.player.liveMediaItem
import com.elsazo.app.ui.player.livePlayerView
import com.elsazo.app.ui.theme.RaidMuted
import com.elsazo.app.ui.theme.RaidTextSecondary
import kotlinx.coroutines.delay

/** Modo de la guía: categorías o canales. */
private enum class GuideMode { CATEGORIES, CHANNELS }

/**
 * Guía de TV en vivo de una sección (null = todas): a la izquierda las categorías o, al entrar en
 * una, sus canales; a la derecha el canal en curso con su programación. OK sobre el canal que ya
 * suena lo pasa a pantalla completa. Atrás sale de pantalla completa, luego vuelve a categorías y
 * por último sale de la guía, que en TV detiene el vivo (no hay mini reproductor).
 */
@Composable
fun TvLiveGuideScreen(slug: String? = null, onBack: () -> Unit) {
    // A null slug maps to the key "tv_guide_def", so each section keeps its own ViewModel and
    // loaded categories.
    val vm: ChannelsViewModel = viewModel(key = "tv_guide_${slug ?: "def"}") { ChannelsViewModel(false, slug) }
    val ctx = LocalContext.current
    val repo = ServiceLocator.repository
    // acquire runs once per composition of this screen; both the embedded and the fullscreen
    // GuidePlayer receive this same player.
    val player = remember { LivePlayback.acquire(ctx) }
    PauseWhenBackgrounded(player)
    // With the Unit key, enterPlayer runs once on entry, and leavePlayer and stop run only when
    // the guide leaves composition, not on mode or fullscreen changes.
    DisposableEffect(Unit) {
        ScreensaverState.enterPlayer()
        onDispose { ScreensaverState.leavePlayer(); LivePlayback.stop() }
    }
    // Plain remember: mode, channel and fullscreen are lost if the activity is recreated.
    var mode by remember { mutableStateOf(GuideMode.CATEGORIES) }
    var current by remember { mutableStateOf<Channel?>(null) }
    var fullscreen by remember { mutableStateOf(false) }
    var epg by remember { mutableStateOf<List<EpgItem>>(emptyList()) }
    var playErr by remember { mutableStateOf<String?>(null) }
    val firstFocus = remember { FocusRequester() }

    // Al cambiar de canal: resolver la URL y cargar su EPG (se limpian antes los del anterior).
    LaunchedEffect(current?.id) {
        // Keyed on the id, so a null channel does nothing, re-clicking the playing channel does
        // not restart it, and a new id cancels the run still working on the previous one.
        val ch = current ?: return@LaunchedEffect
        // Clearing first keeps the previous channel's error and schedule off screen while the new
        // ones load.
        playErr = null; epg = emptyList()
        when (val r = repo.playUrl("live", ch.id)) {
            is Outcome.Ok -> { player.setMediaItem(liveMediaItem(r.data)); player.prepare(); player.playWhenReady = true }
            is Outcome.Err -> playErr = r.message
        }
        // The index is -1 when there is no selected category or the channel is not in it;
        // onStarted is called even when playUrl failed.
        val cat = vm.categories.getOrNull(vm.selected)
        LivePlayback.onStarted(slug, ch, vm.selected, cat?.channels?.indexOfFirst { it.id == ch.id } ?: -1)
        // A failed EPG request is ignored and leaves the schedule empty.
        when (val e = repo.epg(ch.id)) {
            is Outcome.Ok -> epg = e.data
            is Outcome.Err -> {}
        }
    }
    // Al cambiar de modo, el foco va a la primera fila de la lista nueva.
    LaunchedEffect(mode, vm.categories.size, fullscreen) {
        // The pause gives the new list time to compose its first row and attach firstFocus;
        // runCatching absorbs the exception requestFocus throws when no node is attached yet.
        delay(60)
        runCatching { firstFocus.requestFocus() }
    }
    // Back unwinds one level per press: fullscreen first, then the channel list, and only then
    // leaves the guide.
    BackHandler {
        when {
            fullscreen -> fullscreen = false
            mode == GuideMode.CHANNELS -> mode = GuideMode.CATEGORIES
            else -> onBack()
        }
    }

    BrandingBackground {
        when {
            vm.loading -> TvLoading()
            vm.error != null -> TvError(vm.error!!)
            vm.categories.isEmpty() -> TvError("Sin canales todavía.")
            // Fullscreen replaces the whole guide with a single GuidePlayer, so only one player
            // view is composed at a time.
            fullscreen -> GuidePlayer(player, playErr, Modifier.fillMaxSize())
            else -> Column(Modifier.fillMaxSize().padding(horizontal = 46.dp, vertical = 30.dp)) {
                TvTopBar(title = "TV en vivo")
                Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    // The earlier isEmpty branch guarantees first() has an element when selected
                    // is out of range.
                    val cat = vm.categories.getOrElse(vm.selected) { vm.categories.first() }
                    Column(Modifier.width(300.dp).fillMaxHeight()
                        .background(Color(0xFF050807), RoundedCornerShape(14.dp)).padding(12.dp)) {
                        Text(if (mode == GuideMode.CATEGORIES) "CATEGORÍAS" else cat.category.uppercase(),
                            color = RaidMuted, fontSize = 11.sp, modifier = Modifier.padding(4.dp, 2.dp, 4.dp, 8.dp))
                        LazyColumn {
                            // Only the row at index 0 of whichever list is shown gets firstFocus,
                            // so the requester is attached to a single node.
                            if (mode == GuideMode.CATEGORIES) itemsIndexed(vm.categories) { i, c ->
                                GuideRow(c.category, i == vm.selected, if (i == 0) firstFocus else null) {
                                    // Opening a category does not touch current, so the playing
                                    // channel keeps playing while another category's channels are
                                    // listed.
                                    vm.selected = i; mode = GuideMode.CHANNELS
                                }
                            } else itemsIndexed(cat.channels) { i, ch ->
                                GuideRow(ch.title, ch.id == current?.id, if (i == 0) firstFocus else null) {
                                    // OK on the channel that is already playing goes fullscreen;
                                    // on any other channel it only changes current, which starts
                                    // the loading effect.
                                    if (ch.id == current?.id) fullscreen = true else current = ch
                                }
                            }
                        }
                    }
                    Column(Modifier.weight(1f).fillMaxHeight()) {
                        // The embedded player is a 16:9 box with rounded clipping, sized from the
                        // width of the right column.
                        GuidePlayer(player, playErr, Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)))
                        Text(current?.title ?: "Elige un canal", color = Color.White, fontSize = 18.sp,
                            fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 6.dp))
                        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                            items(epg) { e ->
                                val cur = EpgTime.isCurrent(e.startTs, e.endTs)
                                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                    Text(EpgTime.fmt(e.startTs, e.start), color = if (cur) ServiceLocator.branding.accent else RaidMuted,
                                        fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(60.dp))
                                    Text(e.title.orEmpty(), color = if (cur) Color.White else RaidTextSecondary, fontSize = 14.sp,
                                        fontWeight = if (cur) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Fila de la guía (categoría o canal); la activa va resaltada con el color de marca. */
@Composable
private fun GuideRow(label: String, active: Boolean, focus: FocusRequester?, onClick: () -> Unit) {
    val b = ServiceLocator.branding
    Text(label,
        color = if (active) b.textColor else RaidTextSecondary,
        fontSize = 15.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1,
        modifier = Modifier.fillMaxWidth().let { if (focus != null) it.focusRequester(focus) else it }
            .clip(RoundedCornerShape(8.dp))
            .background(if (active) b.accent.copy(alpha = 0.10f) else Color.Transparent)
            .tvClickable(RoundedCornerShape(8.dp), 1.045f, b.accent, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp))
}

/** El reproductor del vivo: solo una vista lo lleva a la vez (la guía o la pantalla completa). */
@Composable
private fun GuidePlayer(player: ExoPlayer, error: String?, modifier: Modifier) {
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { c -> livePlayerView(c).apply { useController = false; this.player = player } },
            modifier = Modifier.fillMaxSize(),
            onRelease = { pv -> pv.player = null },
        )
        // The error text is drawn over the video in the centre of the black box, so it stays
        // visible even when no stream could be resolved.
        error?.let { Text(it, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(12.dp)) }
    }
}
