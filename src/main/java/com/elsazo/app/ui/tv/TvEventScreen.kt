/*
 * Plays a live event stream and shows a connecting or failure overlay over it until the view model
 * reports playback. The view model supplies the URL, state, logo and retry tick; EventPlayer
 * reports back through onConnected and onFailed, and those calls decide whether EventOverlay stays
 * composed. Changing vm.retryTick throws away the whole player subtree, so each retry starts with
 * a fresh ExoPlayer. BACK is handled by two mutually exclusive handlers: one opens the exit
 * confirmation, the other closes it.
 */
package com.elsazo.app.ui.tv

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import coil.compose.AsyncImage
import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.ScreensaverState
import com.elsazo.app.ui.components.ExitConfirmOverlay
import com.elsazo.app.ui.player.PauseWhenBackgrounded
import com.elsazo.app.ui.player.buildExoPlayer
import com.elsazo.app.ui.player.livePlayerView
import com.elsazo.app.ui.theme.RaidSurface
import com.elsazo.app.ui.theme.raidMuted
import com.elsazo.app.ui.theme.raidRed
import kotlinx.coroutines.delay

/**
 * Pantalla de un evento: muestra el reproductor en cuanto hay URL y, mientras
 * no se está reproduciendo, un overlay de conexión o de fallo.
 * BACK pide confirmación («¿Salir del evento?») antes de salir.
 */
@Composable
fun TvEventScreen(channelId: Int, title: String, onBack: () -> Unit) {
    // The key includes channelId, so each event gets its own view model instance; the factory
    // lambda runs only when no instance exists yet for that key.
    val vm: EventViewModel = viewModel(key = "event_$channelId") { EventViewModel(channelId, title) }
    // Keyed on Unit, so enterPlayer runs once when the screen enters composition, and leavePlayer
    // runs once when it leaves.
    DisposableEffect(Unit) {
        ScreensaverState.enterPlayer()
        onDispose { ScreensaverState.leavePlayer() }
    }
    var showExit by remember { mutableStateOf(false) }

    // BACK abre la confirmación de salida; con ella visible, otro BACK la cierra.
    BackHandler(enabled = !showExit) { showExit = true }

    Box(
        Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        vm.playUrl?.let { url ->
            key(vm.retryTick) {
                EventPlayer(url, onConnected = vm::onConnected, onFailed = vm::onFailed)
            }
        }

        // The overlay is declared after the player in the Box, so it draws on top of it. Any state
        // other than "playing" shows the overlay; only "failed" switches it to the failure layout.
        if (vm.state != "playing") {
            EventOverlay(
                failed = vm.state == "failed",
                yaTermino = vm.yaPasoLaHora(),
                title = title,
                logo = vm.logo,
                onBack = onBack,
                onRetry = vm::retry
            )
        }

        if (showExit) {
            // This handler is composed later than the outer one and is the only enabled one while
            // the dialog shows, so BACK here just closes the confirmation.
            BackHandler { showExit = false }
            ExitConfirmOverlay(
                onCancel = { showExit = false },
                onExit = onBack,
                message = "¿Salir del evento?"
            )
        }
    }
}

@Composable
private fun EventPlayer(url: String, onConnected: () -> Unit, onFailed: () -> Unit) {
    val context = LocalContext.current
    // One player per URL; it lives until the DisposableEffect below releases it.
    val exo = remember(url) {
        buildExoPlayer(context, url, ServiceLocator.branding.playbackAgent, isLive = true)
    }
    PauseWhenBackgrounded(exo)

    DisposableEffect(exo) {
        // The error counter is local to this effect, so it restarts at zero for every new player.
        var errores = 0
        val listener = object : Player.Listener {
            // Only real playback clears the counter: after errors 1 and 2, a successful start
            // resets it to 0, and three more errors are needed before onFailed.
            override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) { errores = 0; onConnected() } }
            // READY also counts as connected, so one connection can call onConnected more than
            // once.
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_READY) onConnected() }
            override fun onPlayerError(error: PlaybackException) { if (++errores >= 3) onFailed() }
        }
        exo.addListener(listener)
        // The listener is removed before release, tying the player's whole lifetime to this
        // effect.
        onDispose { exo.removeListener(listener); exo.release() }
    }

    AndroidView(
        factory = { ctx -> livePlayerView(ctx).apply { player = exo; useController = true } },
        modifier = Modifier.fillMaxSize()
    )
}

@Composable
private fun EventOverlay(
    failed: Boolean,
    yaTermino: Boolean,
    title: String,
    logo: String?,
    onBack: () -> Unit,
    onRetry: () -> Unit
) {
    val retryFocus = remember { FocusRequester() }
    // Al caer la señal, el foco se lleva al botón «Reintentar» para que el
    // mando tenga adónde ir.
    LaunchedEffect(failed) {
        if (failed) {
            // The Retry box exists only in the failed layout, so the short wait lets it attach
            // before focus is requested; runCatching absorbs the failure if it still is not
            // attached.
            delay(150)
            runCatching { retryFocus.requestFocus() }
        }
    }

    // Pitido periódico solo mientras se está conectando (no con la señal
    // caída): un tono de ~0.22 s y silencio hasta completar ~2.2 s de ciclo.
    // Se corta solo al conectar (deja de componerse entero).
    LaunchedEffect(failed) {
        // Because the effect is keyed on failed, turning failed on cancels the beeping run; its
        // finally block releases the generator, and the new run exits here.
        if (failed) return@LaunchedEffect
        // If the ToneGenerator cannot be created, the overlay simply stays silent.
        val tg = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 70) }.getOrNull() ?: return@LaunchedEffect
        try {
            // The loop ends only through cancellation: delay throws when the effect is cancelled,
            // and the finally block then frees the generator.
            while (true) {
                tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 220) // ~0.22 s de tono
                delay(2200)                                      // silencio hasta el próximo ciclo
            }
        } finally {
            runCatching { tg.release() }
        }
    }

    Column(
        Modifier.fillMaxSize()
            .background(Brush.radialGradient(listOf(RaidSurface, Color(0xFF050807)), radius = 1400f))
            .padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A blank or null logo URL falls back to the drawn RaidLogo.
        if (!logo.isNullOrBlank()) {
            AsyncImage(
                model = logo, contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.height(96.dp).widthIn(max = 340.dp)
            )
        } else {
            RaidLogo(fontSize = 34)
        }
        Spacer(Modifier.height(28.dp))
        // While connecting, the text ignores yaTermino. After a failure, the time check decides
        // between "ended" and "not started yet".
        Text(
            when {
                !failed -> "CONECTANDO CON EL EVENTO"
                yaTermino -> "EL EVENTO HA TERMINADO"
                else -> "EL EVENTO AÚN NO COMIENZA"
            },
            color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp, textAlign = TextAlign.Center
        )
        if (title.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(title, color = Color(0xFFC9D2D0), fontSize = 17.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(30.dp))
        // Buttons appear only on failure, and the Retry box carries retryFocus, so the focus
        // request above only succeeds in this branch.
        if (failed) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Box(
                    Modifier.background(raidRed, RoundedCornerShape(10.dp))
                        .focusRequester(retryFocus)
                        .tvClickable(shape = RoundedCornerShape(10.dp), onClick = onRetry)
                        .padding(horizontal = 26.dp, vertical = 13.dp)
                ) { Text("Reintentar", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                // "Volver" calls onBack directly, with no exit confirmation.
                Box(
                    Modifier.background(Color(0x22FFFFFF), RoundedCornerShape(10.dp))
                        .tvClickable(shape = RoundedCornerShape(10.dp), onClick = onBack)
                        .padding(horizontal = 26.dp, vertical = 13.dp)
                ) { Text("Volver", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
            }
        } else {
            // The spinner and the beeping effect both belong to the non-failed state.
            CircularProgressIndicator(color = raidRed)
            Spacer(Modifier.height(14.dp))
            Text("Conectando con la señal…", color = raidMuted, fontSize = 13.sp)
        }
    }
}
