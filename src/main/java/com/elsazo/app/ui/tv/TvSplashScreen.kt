/*
 * Shows a TV startup screen that loads branding, then either plays a full-screen intro video or
 * shows an image with a spinner, and reports the login state through onDone. The first
 * LaunchedEffect picks the path. It loads branding and ignores any failure. It then either sets
 * showVideo, which switches composition to the player branch, or waits out a minimum time and
 * finishes. In the video branch, a remembered ExoPlayer feeds a texture-based view, and playback
 * end, a player error or a timeout each call finish. All of these callers share the done flag, so
 * onDone runs at most once.
 */
package com.elsazo.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.player.texturePlayerView
import com.elsazo.app.ui.theme.raidBg
import kotlinx.coroutines.delay

/**
 * Intro + auth-gate.
 *
 *  - Con `introType == "video"` (y un `introVideo`) el splash muestra un
 *    **video a pantalla completa**, luego se pasa a la app.
 *  - Si no, el splash clásico: **logo / imagen de intro** + spinner.
 *
 * Luego `onDone(loggedIn)` con el estado de login actual.
 */
@OptIn(UnstableApi::class)
@Composable
fun TvSplashScreen(onDone: (loggedIn: Boolean) -> Unit) {
    val context = LocalContext.current
    // The done flag lets only the first caller of finish reach onDone, since the video listeners
    // and the timeout can each fire later.
    var done by remember { mutableStateOf(false) }
    var showVideo by remember { mutableStateOf(false) }

    fun finish() {
        if (done) return
        done = true
        // The login state is read when finish runs, not when the screen opens.
        onDone(ServiceLocator.tokenStore.isLoggedIn())
    }

    LaunchedEffect(Unit) {
        val started = System.currentTimeMillis()
        // runCatching swallows any load failure, and the checks below then read whatever branding
        // currently holds.
        runCatching { ServiceLocator.branding.load(ServiceLocator.repository) }
        val b = ServiceLocator.branding
        // Both conditions are needed, so a video type with no video URL falls back to the classic
        // splash.
        if (b.introType == "video" && b.introVideo != null) {
            // Returning here leaves finish to the player listener or the 3-minute timeout.
            showVideo = true   // el player llama a finish() al terminar o fallar
            return@LaunchedEffect
        }
        // Si no, splash clásico con duración mínima.
        val elapsed = System.currentTimeMillis() - started
        // If loading took 400 ms this waits 700 ms, so the classic splash shows for at least 1100
        // ms; if loading took 1500 ms, it finishes at once.
        if (elapsed < 1100) delay(1100 - elapsed)
        finish()
    }

    if (showVideo) {
        // remember keeps a single player across recompositions, and it is only built once
        // showVideo turns true.
        val exo = remember {
            ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(ServiceLocator.branding.introVideo.orEmpty()))
                prepare(); playWhenReady = true
            }
        }
        DisposableEffect(Unit) {
            val listener = object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) finish()
                }
                override fun onPlayerError(error: PlaybackException) { finish() }
            }
            exo.addListener(listener)
            // When this branch leaves composition, the listener is detached before the player is
            // released.
            onDispose { exo.removeListener(listener); exo.release() }
        }
        // Seguridad: si algo no arranca, no quedarse bloqueado más de 3 minutos.
        LaunchedEffect(Unit) { delay(180_000); finish() }

        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AndroidView(
                factory = { ctx ->
                    texturePlayerView(ctx).apply {
                        player = exo
                        // With no controller and buffering never shown, only the video frames are
                        // visible.
                        useController = false
                        setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
    } else {
        Box(Modifier.fillMaxSize().background(raidBg), contentAlignment = Alignment.Center) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // The intro image wins over the logo; if both are null, only the spinner is drawn.
                val intro = ServiceLocator.branding.intro ?: ServiceLocator.branding.logo
                if (intro != null) {
                    AsyncImage(
                        model = intro,
                        contentDescription = null,
                        modifier = Modifier.heightIn(max = 220.dp).widthIn(max = 420.dp),
                        contentScale = ContentScale.Fit,
                    )
                    Spacer(Modifier.height(30.dp))
                }
                // The spinner is tinted with the branding accent color.
                CircularProgressIndicator(color = ServiceLocator.branding.accent)
            }
        }
    }
}
