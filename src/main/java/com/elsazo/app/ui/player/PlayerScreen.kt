/*
 * Plays video full screen in Compose on Media3 ExoPlayer, for a movie, an episode, a live channel
 * or a local file. PlayerScreen takes the URL, metadata and episode list from a PlayerViewModel.
 * It then hands a live URL to LegacyVideoPlayer and every other URL to VideoPlayer. Each of those
 * builds its own player, attaches listeners, reports the last position through onProgress and
 * releases the player on dispose, and each draws PlayerSurface with the shared PlayerOverlay on
 * top. The overlay checks the player's position every half second to drive the skip-intro and
 * next-episode offers, and opens PlayerMenu, whose rows either change the player's track selection
 * parameters or call back to switch channel or episode.
 */
package com.elsazo.app.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.ContinueItem
import com.elsazo.app.core.PlaybackPrefs
import com.elsazo.app.core.StreamErrorReporter
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.api.Episode
import com.elsazo.app.ui.ScreensaverState
import com.elsazo.app.ui.theme.RaidMuted
import com.elsazo.app.ui.theme.raidRed
import com.elsazo.app.ui.tv.ES
import com.elsazo.app.ui.tv.tvClickable
import java.util.Locale
import kotlinx.coroutines.delay

/** Secciones del menú del reproductor. */
enum class PlayerMenuSection(val label: String) {
    /**
     * PlayerMenu always shows AUDIO and SUBTITLES. It adds CHANNELS and EPISODES only when their
     * lists are non-empty, and the label is the text of the section chip.
     */
    AUDIO("Audio"), SUBTITLES("Subtítulos"), CHANNELS("Canales"), EPISODES("Episodios")
}

/** Un episodio de la serie en reproducción, con su temporada (sección Episodios del menú). */
data class VodEpisode(val season: Int, val episode: Episode)

/** Picker entry for switching the spotlight item. */
data class SpotlightSwitchItem(val id: Int, val title: String, val logo: String?)

/**
 * Points at one track inside a Media3 track group by its index. The menu reads
 * group.isTrackSelected(index) for the tick, and selectTrack builds an override from
 * group.mediaTrackGroup and index.
 */
data class TrackOption(val group: Tracks.Group, val index: Int, val label: String)

// En directo: reconectar tras 2 s; desde el 3.er intento sin señal se muestra el aviso de canal offline.
private const val RECONNECT_DELAY_MS = 2000L
/**
 * reconnectTries goes back to 0 only when playback resumes. So the offline message needs three
 * reconnect requests in a row with no playing in between.
 */
private const val OFFLINE_AFTER_TRIES = 3
// El menú se cierra solo tras 8 s sin interacción.
private const val MENU_IDLE_MS = 8000L

/**
 * Reproductor a pantalla completa: película, episodio, canal en directo o archivo descargado
 * ([localPath], sin red). Guarda «Seguir viendo» al salir y ofrece el siguiente episodio al final.
 */
@Composable
fun PlayerScreen(
    type: String,
    id: Int,
    ext: String?,
    seriesId: Int?,
    localPath: String?,
    fromStart: Boolean,
    spSlug: String?,
    onLiveChannel: (Int) -> Unit,
    onBack: () -> Unit,
    onNextEpisode: (Int, String?) -> Unit,
) {
    // The key holds type, id and localPath, so another item, or the downloaded copy of the same
    // item, gets its own PlayerViewModel and does not reuse the previous one. orEmpty keeps the
    // key the same when there is no local path.
    val vm: PlayerViewModel = viewModel(key = "player_${type}_${id}_${localPath.orEmpty()}") {
        PlayerViewModel(type, id, ext, seriesId, localPath)
    }
    // A Unit key runs this once while the screen is composed, so enterPlayer and leavePlayer
    // always come in pairs.
    DisposableEffect(Unit) {
        ScreensaverState.enterPlayer()
        // El directo minimizado se pausa mientras esta pantalla reproduce.
        if (LivePlayback.active && LivePlayback.minimized) LivePlayback.player?.pause()
        onDispose {
            ScreensaverState.leavePlayer()
            if (LivePlayback.active && LivePlayback.minimized) {
                val livePlayer = LivePlayback.player
                if (livePlayer != null) {
                    // runCatching keeps a failure to resume the minimized live player from
                    // throwing out of onDispose.
                    runCatching { livePlayer.play() }
                }
            }
        }
    }

    // Canales del spotlight desde el que se abrió el directo, para cambiar desde el menú.
    var channels by remember { mutableStateOf<List<SpotlightSwitchItem>>(emptyList()) }
    // This runs again when spSlug changes. With a null slug, r is null, and with a result other
    // than Ok, channels is left as it was, so it stays empty and the CHANNELS section is hidden.
    LaunchedEffect(spSlug) {
        val r = spSlug?.let { ServiceLocator.repository.spotlight(it) }
        if (r is Outcome.Ok) {
            // Flattens the rows of every card, keeps only live entries and keeps the first of any
            // repeated id. A channel that appears in two cards is listed once.
            channels = r.data.cards.flatMap { it.row }.filter { it.type == "live" }.distinctBy { it.id }
                .map { SpotlightSwitchItem(it.id, it.title, it.poster) }
        }
    }

    // «Seguir viendo»: películas y episodios, por (type, id); arranca donde se quedó salvo fromStart.
    val resumable = type == "movie" || type == "episode"
    val store = ServiceLocator.continueStore
    // remember has no key, so the saved position is read only once, when the screen first
    // composes. It is 0 for live, for fromStart, or when the store has no entry.
    val startMs = remember { if (resumable && !fromStart) store.get(type, id)?.position ?: 0L else 0L }
    // Worked example with dur 3_600_000 ms: the threshold is 3_420_000, so pos 3_500_000 removes
    // the entry and pos 1_000_000 saves it. pos 0, a live type, or dur 0 with pos 0 does nothing.
    val onProgress: (Long, Long) -> Unit = { pos, dur ->
        // Visto casi entero (95 %, como el umbral de «Continuar viendo»): se quita de la lista.
        if (resumable && dur > 0 && pos >= dur * 0.95) store.remove(type, id)
        else if (resumable && pos > 0) {
            // The title and poster are whatever the view model holds when this runs, which is null
            // if its metadata has not arrived yet.
            store.save(ContinueItem(type, id, ext, seriesId, vm.metaTitle, vm.metaPoster, pos, dur))
        }
    }
    // Rebuilt on each recomposition, so the overlay always gets the view model's current next
    // episode and episode list and the latest channels.
    val overlay: @Composable (ExoPlayer) -> Unit = { exo ->
        PlayerOverlay(exo, type, vm.nextEp, vm.episodes, channels, onLiveChannel, onNextEpisode)
    }

    // The order matters: a URL wins over loading, and the spinner shows only while there is no
    // URL. Otherwise the message uses vm.error, or a generic text when that is null.
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        val url = vm.url
        when {
            // Live always goes to LegacyVideoPlayer with isLive true and no start position.
            url != null && type == "live" ->
                LegacyVideoPlayer(url, true, type, id, vm.metaTitle.orEmpty(), onProgress, onBack, overlay)
            // A local copy is no stream: its errors go without an id (negative reportId).
            url != null -> VideoPlayer(
                url, ext, startMs, type, if (localPath != null) -1 else id, vm.metaTitle.orEmpty(),
                onProgress, onBack, overlay,
            )
            vm.loading -> CircularProgressIndicator(color = raidRed)
            else -> PlayerMessage(vm.error ?: "No se pudo abrir el contenido.", onBack)
        }
    }
}

/** VOD: al fallar muestra el motivo, ofrece reintentar y, si se puede, el decodificador software. */
@Composable
private fun VideoPlayer(
    url: String,
    ext: String?,
    startMs: Long,
    reportType: String,
    reportId: Int,
    reportTitle: String,
    onProgress: (Long, Long) -> Unit,
    onBack: () -> Unit,
    overlay: @Composable (ExoPlayer) -> Unit,
) {
    val context = LocalContext.current
    // While this is non-null, PlayerMessage covers the video. onIsPlayingChanged(true) clears it.
    val errorReason = remember { mutableStateOf<String?>(null) }
    // This is a key of the exo remember, so setting it to true builds a new player that uses the
    // software decoder.
    val forceSoftware = remember { mutableStateOf(false) }
    // Records whether the last error qualifies for the software decoder button.
    val errorCanRetry = remember { mutableStateOf(false) }
    // Drives keepScreenOn below.
    val playing = remember { mutableStateOf(false) }
    // Where each new player starts: the saved position, then where the one it replaces stopped.
    val resumeAt = remember { mutableLongStateOf(startMs) }
    // A change to the URL or to forceSoftware builds a new player, and the DisposableEffect(exo)
    // below releases the old one. The seek happens before the player is returned, so playback
    // starts at resumeAt: the saved position, or the point where the software switch was
    // requested.
    val exo = remember(url, forceSoftware.value) {
        buildExoPlayer(context, url, ServiceLocator.branding.playbackAgent, forceSoftware = forceSoftware.value, ext = ext)
            .also { if (resumeAt.longValue > 0) it.seekTo(resumeAt.longValue) }
    }
    PauseWhenBackgrounded(exo)
    // The listener captures reportTitle, so keying on it registers a fresh listener once the title
    // arrives, and reports then carry the current name.
    DisposableEffect(exo, reportTitle) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Behind-live-window errors are dropped here: no message and no report.
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) return
                val reason = StreamErrorReporter.reasonFor(error)
                errorReason.value = reason
                // Software is offered only when it is not already forced, the decoder mode setting
                // is 0, and the code is a container, manifest or decoder failure. A network error,
                // for example, leaves only Retry and Back.
                val canRetry = !forceSoftware.value &&
                    ServiceLocator.playback.decoderMode == 0 &&
                    error.errorCode in setOf(
                        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
                        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
                        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                        PlaybackException.ERROR_CODE_DECODING_FAILED,
                        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
                        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
                        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
                    )
                errorCanRetry.value = canRetry
                // A negative reportId marks a local file, so it is reported with a null id.
                StreamErrorReporter.report(
                    type = reportType,
                    id = if (reportId >= 0) reportId else null,
                    name = reportTitle,
                    reason = reason,
                    errorCode = error.errorCodeName,
                )
            }

            // Recuperado → quitar el error.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Stored so keepScreenOn follows real playback rather than playWhenReady.
                playing.value = isPlaying
                if (isPlaying) errorReason.value = null
            }
        }
        exo.addListener(listener)
        onDispose { exo.removeListener(listener) }
    }
    // This is separate from the listener effect and keyed only on exo, so a title change that
    // re-registers the listener does not release the player.
    DisposableEffect(exo) {
        onDispose {
            // Report the last position before releasing; failures are ignored so release always runs.
            // An unknown ExoPlayer duration is negative, so it is reported as 0.
            runCatching { onProgress(exo.currentPosition, exo.duration.coerceAtLeast(0)) }
            exo.release()
        }
    }
    // La pantalla no se apaga mientras el video avanza.
    val view = LocalView.current
    // Each change of playing first disposes the previous run, which sets false, and then applies
    // the new value. Leaving the screen always ends with the flag off.
    DisposableEffect(playing.value) {
        view.keepScreenOn = playing.value
        onDispose { view.keepScreenOn = false }
    }
    Box(Modifier.fillMaxSize()) {
        PlayerSurface(exo)
        overlay(exo)
        // Drawn after the surface and overlay so it covers both.
        errorReason.value?.let { reason ->
            PlayerMessage(
                reason, onBack,
                onRetry = { errorReason.value = null; exo.prepare(); exo.playWhenReady = true },
                onSoftware = if (errorCanRetry.value) {
                    { errorReason.value = null; resumeAt.longValue = exo.currentPosition; forceSoftware.value = true }
                } else null,
            )
        }
    }
}

/**
 * For live streams errors are never shown or reported; each failure bumps reconnectTick instead,
 * which reconnects and, after a few tries, shows the brand's offline message.
 */
@Composable
private fun LegacyVideoPlayer(
    url: String,
    isLive: Boolean,
    reportType: String,
    reportId: Int,
    reportTitle: String,
    onProgress: (Long, Long) -> Unit,
    onBack: () -> Unit,
    overlay: @Composable (ExoPlayer) -> Unit,
) {
    val context = LocalContext.current
    // A counter of reconnect requests. Each increment restarts the reconnect LaunchedEffect, and 0
    // means none yet.
    val reconnectTick = remember { mutableStateOf(0) }
    val errorReason = remember { mutableStateOf<String?>(null) }
    val reconnecting = remember { mutableStateOf(false) }
    val reconnectTries = remember { mutableStateOf(0) }
    // Keyed only on the URL: unlike VideoPlayer, this player has no software-decoder rebuild.
    val exo = remember(url) { buildExoPlayer(context, url, ServiceLocator.branding.playbackAgent, isLive = isLive) }
    PauseWhenBackgrounded(exo)
    DisposableEffect(exo, reportTitle) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // En directo: pedir una reconexión en vez de rendirse.
                if (isLive) {
                    // For live, this returns before the code checks below. Every error,
                    // behind-live-window included, becomes a reconnect request and none is
                    // reported.
                    reconnectTick.value += 1
                    return
                }
                // This is reached only when isLive is false: behind-live-window is ignored, and
                // any other error is shown and reported.
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) return
                val reason = StreamErrorReporter.reasonFor(error)
                errorReason.value = reason
                StreamErrorReporter.report(
                    type = reportType,
                    id = if (reportId >= 0) reportId else null,
                    name = reportTitle,
                    reason = reason,
                    errorCode = error.errorCodeName,
                )
            }

            // A live stream that reaches its end is treated like a dropped connection and asks for
            // a reconnect.
            override fun onPlaybackStateChanged(state: Int) {
                // En live, STATE_ENDED — reintentar.
                if (isLive && state == Player.STATE_ENDED) reconnectTick.value += 1
            }

            // Recuperado: limpiar el estado de error y de reconexión.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Only the start of playback resets the counters. A pause leaves any reconnect
                // state untouched.
                if (isPlaying) {
                    errorReason.value = null
                    reconnecting.value = false
                    reconnectTries.value = 0
                }
            }
        }
        exo.addListener(listener)
        onDispose { exo.removeListener(listener) }
    }
    DisposableEffect(exo) {
        onDispose {
            runCatching { onProgress(exo.currentPosition, exo.duration.coerceAtLeast(0L)) }
            exo.release()
        }
    }
    // A new tick cancels a pending delay and starts again, and tries is bumped before the delay.
    // So an error followed at once by STATE_ENDED counts as two tries.
    LaunchedEffect(reconnectTick.value) {
        // Skips the first composition, when no reconnect has been requested.
        if (reconnectTick.value == 0) return@LaunchedEffect
        reconnecting.value = true
        reconnectTries.value += 1
        delay(RECONNECT_DELAY_MS)
        // The player's own recovery may have prepared it again already; otherwise back to the live edge.
        if (exo.playbackState == Player.STATE_IDLE || exo.playbackState == Player.STATE_ENDED) {
            exo.seekToDefaultPosition()
            exo.prepare()
            exo.playWhenReady = true
        }
    }
    Box(Modifier.fillMaxSize()) {
        PlayerSurface(exo)
        overlay(exo)
        val reason = errorReason.value
        // An error message comes first, then the offline message from the third try on, then a
        // small banner. reconnecting stays true until playback resumes, so later reconnect
        // attempts keep running behind the offline message.
        when {
            reason != null -> PlayerMessage(reason, onBack, onRetry = { exo.prepare(); exo.playWhenReady = true })
            reconnecting.value && reconnectTries.value >= OFFLINE_AFTER_TRIES ->
                PlayerMessage(ServiceLocator.branding.offlineMessage, onBack)
            reconnecting.value -> Text(
                "Reconectando…", color = Color.White, fontSize = 15.sp,
                modifier = Modifier.align(Alignment.TopCenter).padding(24.dp)
                    .background(Color(0xAA000000), RoundedCornerShape(8.dp)).padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }
}

/** Vista de video según la superficie elegida, con el modo de imagen y el estilo de subtítulos. */
@Composable
private fun PlayerSurface(exo: ExoPlayer) {
    // The factory runs once per view, so playback settings are read only then and a change made
    // while playing does not restyle it. update only swaps in a rebuilt player.
    AndroidView(
        factory = { ctx ->
            val p = ServiceLocator.playback
            livePlayerView(ctx).apply {
                player = exo
                useController = true
                resizeMode = PlaybackPrefs.resizeExo(p.resizeMode)
                // With no subtitle view, the safe calls skip the styling.
                subtitleView?.setFractionalTextSize(p.subFraction)
                // Text colour and background come from the settings. The window is transparent,
                // the edge is a black outline, and a null typeface keeps the default font.
                subtitleView?.setStyle(
                    CaptionStyleCompat(
                        p.subTextColorInt, p.subBgColorInt, android.graphics.Color.TRANSPARENT,
                        CaptionStyleCompat.EDGE_TYPE_OUTLINE, android.graphics.Color.BLACK, null,
                    ),
                )
            }
        },
        update = { it.player = exo },
        modifier = Modifier.fillMaxSize(),
    )
}

/** Menú (pistas, canales, episodios), «Saltar intro» y el aviso del siguiente episodio. */
@Composable
private fun PlayerOverlay(
    exo: ExoPlayer,
    type: String,
    next: Episode?,
    episodes: List<VodEpisode>,
    channels: List<SpotlightSwitchItem>,
    onPickChannel: (Int) -> Unit,
    onNextEpisode: (Int, String?) -> Unit,
) {
    val branding = ServiceLocator.branding
    // remember(exo) takes a fresh snapshot when the player is rebuilt, so the ticks never come
    // from an old player.
    var tracks by remember(exo) { mutableStateOf(exo.currentTracks) }
    // The preferred languages are the player's track selection parameters (applyPlaybackPrefs).
    DisposableEffect(exo) {
        val l = object : Player.Listener {
            // Copying the new Tracks into state makes the open menu recompose, so a new selection
            // shows its tick.
            override fun onTracksChanged(t: Tracks) { tracks = t }
        }
        exo.addListener(l)
        onDispose { exo.removeListener(l) }
    }
    // Only what the offers show is state (inside the intro window; seconds left once the next episode
    // is offered, null before), so a playing video recomposes nothing else.
    var inIntro by remember { mutableStateOf(true) }
    var nextIn by remember { mutableStateOf<Long?>(null) }
    var ended by remember { mutableStateOf(false) }
    // Restarts when the player or the next episode changes, and stops when the overlay leaves
    // composition.
    LaunchedEffect(exo, next) {
        while (true) {
            val pos = exo.currentPosition
            val dur = exo.duration
            ended = exo.playbackState == Player.STATE_ENDED
            // introWindow is in seconds: with 90, the skip button shows while the position is
            // below 90_000 ms.
            inIntro = pos < branding.introWindow * 1000L
            // Whole seconds left, floored at 0. For dur 1_500_000 and pos 1_480_500 this gives 19,
            // so with nextCountdown 20 the card appears. An unknown duration is negative and fails
            // the dur > 0 test.
            val left = ((dur - pos) / 1000).coerceAtLeast(0L)
            nextIn = if (next != null && dur > 0 && (ended || left <= branding.nextCountdown)) left else null
            delay(500)
        }
    }
    // Al terminar, el siguiente episodio arranca solo si la marca lo permite.
    LaunchedEffect(ended) {
        // Also runs once with ended false when first composed, which does nothing. A missing next
        // episode never autoplays.
        if (ended && next != null && branding.autoplayNext) onNextEpisode(next.id, next.ext)
    }
    // Not reset by seeking back, so once the intro is skipped the button stays hidden for this
    // overlay.
    var introDone by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // Enabled only while the menu is open, so Back closes the menu instead of leaving the player.
    BackHandler(enabled = menuOpen) { menuOpen = false }

    Box(Modifier.fillMaxSize().padding(24.dp)) {
        if (!menuOpen) OverlayButton("Opciones", Modifier.align(Alignment.TopEnd)) { menuOpen = true }
        // Shown only for episodes, when the branding enables it, while still inside the intro
        // window and before it is used.
        if (type == "episode" && branding.skipIntro && !introDone && inIntro) {
            OverlayButton("Saltar intro", Modifier.align(Alignment.BottomEnd).padding(bottom = 64.dp)) {
                introDone = true
                // Jumps forward by introSkip seconds from where it is: at 12_000 ms with introSkip
                // 80, it seeks to 92_000.
                exo.seekTo(exo.currentPosition + branding.introSkip * 1000L)
            }
        }
        val left = nextIn
        if (next != null && left != null) {
            Column(
                Modifier.align(Alignment.BottomEnd).padding(bottom = 64.dp)
                    .background(Color(0xDD000000), RoundedCornerShape(12.dp)).padding(16.dp),
            ) {
                Text(
                    if (branding.autoplayNext) "Siguiente episodio en $left s" else "Siguiente episodio",
                    color = Color.White, fontSize = 13.sp,
                )
                // When the title is null, the episode number is used, as in "Episodio 5".
                Text(next.title ?: "Episodio ${next.num}", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                OverlayButton("Ver ahora") { onNextEpisode(next.id, next.ext) }
            }
        }
    }
    // Drawn after the Box, so the panel sits above the buttons.
    if (menuOpen) {
        PlayerMenu(exo, tracks, episodes, channels, onPickChannel, onNextEpisode) { menuOpen = false }
    }
}

/**
 * Side panel with a row of section chips above a list of rows. Each row is built as a triple of
 * label, tick and action, and the panel closes itself after MENU_IDLE_MS without focus changes or
 * clicks.
 */
@Composable
private fun PlayerMenu(
    exo: ExoPlayer,
    tracks: Tracks,
    episodes: List<VodEpisode>,
    channels: List<SpotlightSwitchItem>,
    onPickChannel: (Int) -> Unit,
    onNextEpisode: (Int, String?) -> Unit,
    onClose: () -> Unit,
) {
    val sections = buildList {
        add(PlayerMenuSection.AUDIO)
        add(PlayerMenuSection.SUBTITLES)
        if (channels.isNotEmpty()) add(PlayerMenuSection.CHANNELS)
        if (episodes.isNotEmpty()) add(PlayerMenuSection.EPISODES)
    }
    // Opens on CHANNELS when there are channels to switch to, otherwise on AUDIO. There is no key,
    // so the chosen section survives recomposition.
    var section by remember { mutableStateOf(if (channels.isNotEmpty()) PlayerMenuSection.CHANNELS else PlayerMenuSection.AUDIO) }
    // Each focus gain or pick restarts the idle timer that closes the menu.
    val interactuo = remember { mutableStateOf(0) }
    // Each change of interactuo cancels the pending delay and starts it again. A focus at 0 s and
    // a click at 5 s close the menu at 13 s.
    LaunchedEffect(interactuo.value) {
        delay(MENU_IDLE_MS)
        onClose()
    }
    val audio = trackOptions(tracks, C.TRACK_TYPE_AUDIO)
    val subs = trackOptions(tracks, C.TRACK_TYPE_TEXT)
    // Read from the player's current parameters on each recomposition, which the Tracks update
    // triggers after a change.
    val subsOff = exo.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
    // (texto, elegido, acción) de cada fila de la sección abierta.
    val rows: List<Triple<String, Boolean, () -> Unit>> = when (section) {
        PlayerMenuSection.AUDIO -> audio.map { t -> Triple(t.label, t.group.isTrackSelected(t.index), { selectTrack(exo, t) }) }
        // "Desactivados" is ticked when text tracks are disabled or none is selected. A subtitle
        // track is ticked only while text is enabled. Picking "Desactivados" disables the text
        // type, and selectTrack enables it again.
        PlayerMenuSection.SUBTITLES -> listOf(
            Triple("Desactivados", subsOff || subs.none { it.group.isTrackSelected(it.index) }, {
                exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
            }),
        ) + subs.map { t -> Triple(t.label, !subsOff && t.group.isTrackSelected(t.index), { selectTrack(exo, t) }) }
        // Channel and episode rows never carry a tick.
        PlayerMenuSection.CHANNELS -> channels.map { item -> Triple(item.title, false, { onPickChannel(item.id) }) }
        PlayerMenuSection.EPISODES -> episodes.map { e ->
            Triple("T${e.season} · E${e.episode.num}  ${e.episode.title.orEmpty()}", false, {
                onNextEpisode(e.episode.id, e.episode.ext)
            })
        }
    }
    Row(Modifier.fillMaxSize()) {
        Spacer(Modifier.weight(1f))
        Column(Modifier.width(360.dp).fillMaxHeight().background(Color(0xEE0D1A16)).padding(20.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                sections.forEach { s ->
                    MenuChip(s.label, s == section, interactuo) { section = s }
                }
            }
            Spacer(Modifier.height(14.dp))
            // Shown when the open section has no rows, for example before the player reports any
            // audio tracks.
            if (rows.isEmpty()) Text("Sin opciones", color = RaidMuted, fontSize = 14.sp)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Keys hold the section as well as the index, so switching sections does not reuse
                // the focus state of a row at the same position.
                itemsIndexed(rows, key = { i, _ -> "$section:$i" }) { _, row ->
                    MenuChip(row.first, row.second, interactuo, fill = true) {
                        row.third()
                        // Choosing an entry closes the menu, except for a track, which stays to show the tick.
                        if (section == PlayerMenuSection.CHANNELS || section == PlayerMenuSection.EPISODES) onClose()
                    }
                }
            }
        }
    }
}

/** Entrada del menú: resaltada con el foco; cada foco o pulsación cuenta como interacción. */
@Composable
private fun MenuChip(
    label: String,
    selected: Boolean,
    interactuo: MutableState<Int>,
    fill: Boolean = false,
    onClick: () -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    // A focused chip is white with black text. An unfocused, selected section chip is red. Rows
    // (fill) show selection with the check mark instead of colour.
    Row(
        (if (fill) Modifier.fillMaxWidth() else Modifier)
            .background(
                if (focused.value) Color.White else if (selected && !fill) raidRed else Color(0x22FFFFFF),
                RoundedCornerShape(8.dp),
            )
            .onFocusChanged { focusState ->
                focused.value = focusState.isFocused
                // Gaining focus counts as interaction, so moving through the menu with a remote
                // keeps it open.
                if (focusState.isFocused) interactuo.value += 1
            }
            .clickable { interactuo.value += 1; onClick() }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val color = if (focused.value) Color.Black else Color.White
        if (fill) {
            // The check always takes its space and is transparent when not selected, so all row
            // labels line up.
            Icon(
                Icons.Filled.Check, null, Modifier.size(18.dp),
                tint = if (selected) color else Color.Transparent,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(label, color = color, fontSize = 14.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}

/**
 * A rounded, translucent black button whose click goes through tvClickable.
 */
@Composable
private fun OverlayButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier.background(Color(0xCC000000), RoundedCornerShape(10.dp))
            .tvClickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp),
    ) { Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
}

/** Mensaje a pantalla completa (error u offline) con Reintentar / software / Volver. */
@Composable
private fun PlayerMessage(
    message: String,
    onBack: () -> Unit,
    onRetry: (() -> Unit)? = null,
    onSoftware: (() -> Unit)? = null,
) {
    // Retry and software appear only when their callbacks are given, and Back is always present.
    // The offline message, for example, offers only Back.
    Column(
        Modifier.fillMaxSize().background(Color(0xDD000000)).padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = Color.White, fontSize = 18.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            if (onRetry != null) OverlayButton("Reintentar", onClick = onRetry)
            if (onSoftware != null) OverlayButton("Usar decodificador software", onClick = onSoftware)
            OverlayButton("Volver", onClick = onBack)
        }
    }
}

/** Pistas de un tipo (audio o subtítulos) de [tracks], con su etiqueta legible. */
private fun trackOptions(tracks: Tracks, type: Int): List<TrackOption> =
    tracks.groups.filter { it.type == type }.flatMap { g ->
        (0 until g.length).map { i ->
            val f = g.getTrackFormat(i)
            // Keeps the primary subtag, so "es-419" becomes "es".
            val lang = f.language?.substringBefore('-')
            // Spanish and English variants read as the settings' own names; any other language by its name.
            val name = PlaybackPrefs.AUDIO_OPTIONS.firstOrNull { isLang(lang, it.first) }?.second
                ?: lang?.takeIf { it != "und" }?.let { Locale(it).getDisplayLanguage(ES).replaceFirstChar { c -> c.uppercase() } }
            // The format's own label comes first, then the settings' name or the display language,
            // then a 1-based fallback. An unnamed third track with "und" reads "Pista 3".
            TrackOption(g, i, f.label ?: name ?: "Pista ${i + 1}")
        }
    }

/** True if [lang] (as Media3 normalizes it: "es", "la") is one of the ISO variants of [code] ("spa" → spa, es, lat). */
private fun isLang(lang: String?, code: String) =
    lang != null && PlaybackPrefs.isoVariants(code).any { Util.normalizeLanguageCode(it) == lang }

/**
 * Enables the group's track type again, which undoes "Desactivados" for subtitles. It then sets an
 * override for that type that selects this one track and replaces any earlier override of the same
 * type.
 */
private fun selectTrack(exo: ExoPlayer, t: TrackOption) {
    exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(t.group.type, false)
        .setOverrideForType(TrackSelectionOverride(t.group.mediaTrackGroup, t.index))
        .build()
}
