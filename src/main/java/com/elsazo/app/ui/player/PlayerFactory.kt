package com.elsazo.app.ui.player

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.PlaybackPrefs
import com.elsazo.app.ui.ScreensaverState
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

/** true si corre en un Fire TV. */
private val IS_FIRE_TV: Boolean by lazy {
    // Null-safe reads: a missing value becomes "", which matches neither check.
    val man = (Build.MANUFACTURER ?: "").lowercase()
    val mod = (Build.MODEL ?: "").uppercase()
    man.contains("amazon") || mod.startsWith("AFT")
}

fun applyPlaybackPrefs(player: ExoPlayer) {
    val p = ServiceLocator.playback
    val params = player.trackSelectionParameters.buildUpon()
    when (p.audioLang) {
        // Every ISO variant of the language counts ("lat" tags Latin-American Spanish).
        "spa", "eng" -> params.setPreferredAudioLanguages(*PlaybackPrefs.isoVariants(p.audioLang).toTypedArray())
        else -> params.setPreferredAudioLanguages() // automatico (default del canal)
    }
    when (p.subLang) {
        "spa", "eng" -> {
            // Re-enables text explicitly, because an earlier "off" may have disabled the track
            // type.
            params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            params.setPreferredTextLanguages(*PlaybackPrefs.isoVariants(p.subLang).toTypedArray())
        }

        "off" -> params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        else -> { /* automatico: ExoPlayer muestra segun default/seleccion del contenido */
        }
    }
    // Any other subtitle value leaves the text settings from the current parameters untouched.
    player.trackSelectionParameters = params.build()
}

// Live: rango de velocidad AMPLIO (0.97-1.04) para que el reloj de
// reproduccion se amolde a la tasa real entregada sin tocar el borde, y un
// buffer mayor antes de iniciar.
private const val MIN_BUFFER_MS = 20000
private const val MAX_BUFFER_MS = 60000
private const val BUFFER_FOR_PLAYBACK_MS = 800
private const val BUFFER_AFTER_REBUFFER_MS = 5000
private const val LIVE_TARGET_OFFSET_MS = 12000L
private const val LIVE_MIN_OFFSET_MS = 4000L
private const val LIVE_MAX_OFFSET_MS = 30000L
private const val LIVE_MIN_BUFFER_MS = 12000
private const val LIVE_MAX_BUFFER_MS = 45000
private const val LIVE_BUFFER_FOR_PLAYBACK_MS = 700
private const val LIVE_BUFFER_AFTER_REBUFFER_MS = 3500

private const val FREEZE_CHECK_MS = 1500L
private const val RETRY_BASE_DELAY_MS = 1200L
private const val RETRY_MAX_DELAY_MS = 6000L
private const val MAX_RECOVER_RETRIES = 10
private const val MAX_SEGMENT_RETRIES = 8 // reintentos por segmento antes de abortar
private const val FREEZE_STICKY_MS = 4000L
private const val LIVE_STALL_MS = 10000L
// Umbral de freezes para bascular a decoder SOFTWARE. Fire TV usa 1 (ver
// umbralSoftware).
private const val FREEZE_TO_SOFTWARE = 3
private const val EARLY_FREEZE_FRAMES = 60
// Timeouts HTTP: fallar rapido ante una conexion colgada en vez de quedarse
// esperando sin bytes.
private const val HTTP_CONNECT_TIMEOUT_MS = 8000
private const val HTTP_READ_TIMEOUT_MS = 20000

fun liveMediaItem(url: String): MediaItem = MediaItem.Builder()
    .setUri(url)
    .setLiveConfiguration(
        MediaItem.LiveConfiguration.Builder()
            .setTargetOffsetMs(LIVE_TARGET_OFFSET_MS)
            .setMinOffsetMs(LIVE_MIN_OFFSET_MS)
            .setMaxOffsetMs(LIVE_MAX_OFFSET_MS)
            .setMinPlaybackSpeed(0.97f)
            .setMaxPlaybackSpeed(1.04f)
            .build(),
    )
    .build()

private fun renderers(context: Context, forceSoftware: Boolean = false): DefaultRenderersFactory {
    // A decoderMode of 1 selects the software path, the same as forceSoftware.
    val mode = if (forceSoftware || ServiceLocator.playback.decoderMode == 1) {
        // Software: EXTENSION_RENDERER_MODE_PREFER => usa FFmpeg si pudo
        // inicializar; si no, cae a HW.
        DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
    } else {
        // HW: hardware nativo con fallback a software si el decoder falla.
        DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
    }
    return NextRenderersFactory(context)
        .setEnableDecoderFallback(true)
        .setExtensionRendererMode(mode)
}

private fun httpFactory(userAgent: String?) = DefaultHttpDataSource.Factory().apply {
    if (!userAgent.isNullOrBlank()) {
        // A null or blank user agent keeps the data source's default.
        setUserAgent(userAgent)
    }
    setAllowCrossProtocolRedirects(true)
    // Sigue los redirect 302 sin cambiar POST a GET.
    setKeepPostFor302Redirects(true)
    setConnectTimeoutMs(HTTP_CONNECT_TIMEOUT_MS)
    setReadTimeoutMs(HTTP_READ_TIMEOUT_MS)
}

// DefaultDataSource also reads file:// URIs (downloads played offline), and HTTP through [http].
private fun mediaSourceFactory(context: Context, http: DefaultHttpDataSource.Factory) = DefaultMediaSourceFactory(
    DefaultDataSource.Factory(context, http),
    DefaultExtractorsFactory().setTsExtractorFlags(
        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
            DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS or
            DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS,
    ),
).setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(MAX_SEGMENT_RETRIES))

private fun loadControl(isLive: Boolean): LoadControl {
    val b = if (isLive) {
        // The profile array is read as min buffer, max buffer, buffer for playback, buffer after
        // rebuffer, so it must hold at least four entries in that order.
        PlaybackPrefs.liveBuffer(ServiceLocator.playback.bufferProfile)
    } else {
        intArrayOf(
            MIN_BUFFER_MS,
            MAX_BUFFER_MS,
            BUFFER_FOR_PLAYBACK_MS,
            BUFFER_AFTER_REBUFFER_MS,
        )
    }
    return DefaultLoadControl.Builder()
        .setBufferDurationsMs(b[0], b[1], b[2], b[3])
        .setPrioritizeTimeOverSizeThresholds(true)
        .build()
}

private fun ExoPlayer.attachAutoRecovery(
    isLive: Boolean,
    onNeedSoftware: (() -> Unit)? = null,
    reinjectUrl: String? = null,
) {
    // Main-looper handler. All recovery state is read and written on the main thread, together
    // with the player callbacks.
    val handler = Handler(Looper.getMainLooper())
    var retries = 0
    var lastRendered = -1L
    var lastPos = -1L
    var stuckTicks = 0
    var freezeHits = 0

    fun retryNow() {
        try {
            if (isLive) {
                // refresca la URL en vivo: evita pedir nombres de segmento viejos
                // despues de pausar o perder playlist.
                if (reinjectUrl != null) {
                    setMediaItem(
                        liveMediaItem(reinjectUrl),
                    )
                }
                // Moves to the live edge before prepare, so loading starts there and not at an old
                // position.
                seekToDefaultPosition() // salta al borde en vivo
                prepare()
            } else {
                // VOD: NO tirar la pista (stop) ni clavar liveMediaItem. Reprepara
                // en su sitio y vuelve a la posicion.
                val keep = currentPosition.coerceAtLeast(0L)
                prepare()
                if (keep > 0) seekTo(keep)
            }
            playWhenReady = true
        } catch (_: Throwable) {
        }
    }

    fun scheduleRetry() {
        // Only VOD stops after MAX_RECOVER_RETRIES. Live keeps retrying at the capped delay.
        if (!isLive && retries >= MAX_RECOVER_RETRIES) return
        retries += 1
        // Linear backoff. Retry 1 waits 1200 ms, retry 3 waits 3600 ms, and retry 5 onward waits
        // the 6000 ms cap.
        val delay = (RETRY_BASE_DELAY_MS * retries).coerceAtMost(RETRY_MAX_DELAY_MS)
        handler.postDelayed({ retryNow() }, delay)
    }

    // A single instance, so removeCallbacks can cancel any pending stall.
    val stallRunnable = Runnable { scheduleRetry() }

    fun armStall() {
        handler.removeCallbacks(stallRunnable)
        // Only live arms the stall timer. Buffering for LIVE_STALL_MS without reaching READY or
        // playing schedules a retry.
        if (isLive) handler.postDelayed(stallRunnable, LIVE_STALL_MS)
    }

    fun cancelStall() {
        handler.removeCallbacks(stallRunnable)
    }

    fun resetFreeze() {
        lastRendered = -1L
        lastPos = -1L
        stuckTicks = 0
    }

    val freezeRunnable = object : Runnable {
        override fun run() {
            if (isLive) {
                // Progreso por CUADROS reales y por posicion (>+500ms evita el
                // drift de reporte del HLS en vivo).
                val rendered = try {
                    (videoDecoderCounters?.renderedOutputBufferCount?.toLong()) ?: -1L
                } catch (_: Throwable) {
                    -1L
                }
                val pos = currentPosition
                val st = playbackState
                // Right after start or a reset both last values are -1, so the next tick cannot
                // show progress and counts as stuck if playback should advance.
                val videoAvanzo = rendered >= 0 && lastRendered >= 0 && rendered > lastRendered
                // Position must grow by more than 500 ms per 1500 ms tick to count as progress.
                val posAvanzo = lastPos >= 0 && pos > lastPos + 500
                val deberiaAvanzar = playWhenReady && st != Player.STATE_ENDED && st != Player.STATE_IDLE
                if (deberiaAvanzar && !videoAvanzo && !posAvanzo) {
                    stuckTicks += 1
                    // With FREEZE_STICKY_MS at 4000, the third stuck tick (4500 ms) is the first to
                    // pass the threshold.
                    val stuckMs = stuckTicks * FREEZE_CHECK_MS

                    // Freeze temprano: pocos cuadros renderizados y sin avance por
                    // FREEZE_STICKY_MS -> bascular a software sin acumular freezes.
                    val pocosCuadros = rendered in 0L until EARLY_FREEZE_FRAMES
                    // Checked before the sustained-freeze path, so a stream that froze within its
                    // first 60 frames goes to software without counting any freeze hits.
                    if (onNeedSoftware != null && pocosCuadros && stuckMs >= FREEZE_STICKY_MS) {
                        freezeHits = 0
                        resetFreeze()
                        onNeedSoftware.invoke()
                        return
                    }

                    // Freeze sostenido: cuenta un hit; al llegar al umbral pide
                    // software, si no recarga el stream.
                    if (stuckMs >= FREEZE_STICKY_MS) {
                        freezeHits += 1
                        // Fire TV bascula a software al 1er freeze; el resto tras
                        // FREEZE_TO_SOFTWARE.
                        val umbralSoftware = if (IS_FIRE_TV) 1 else FREEZE_TO_SOFTWARE
                        if (onNeedSoftware != null && freezeHits >= umbralSoftware) {
                            freezeHits = 0
                            resetFreeze()
                            onNeedSoftware.invoke()
                            return
                        }
                        // Recarga: en live reinyecta la URL y salta al borde en vivo.
                        resetFreeze()
                        try {
                            // VOD: preservar la posicion al recargar. Live: 0.
                            val keep = if (isLive) 0L else currentPosition.coerceAtLeast(0L)
                            stop()
                            if (isLive && reinjectUrl != null) {
                                setMediaItem(
                                    liveMediaItem(reinjectUrl),
                                )
                            }
                            if (isLive) {
                                seekToDefaultPosition()
                            }
                            prepare()
                            if (keep > 0) seekTo(keep)
                            playWhenReady = true
                        } catch (_: Throwable) {
                        }
                    } else if (stuckTicks == 1) {
                        retryNow() // primer tick trabado: reintento rapido
                    }
                } else {
                    if (videoAvanzo || posAvanzo) freezeHits = 0 // un freeze TRANSITORIO no cuenta
                    stuckTicks = 0
                }
                lastRendered = rendered
                lastPos = pos
            } else {
                resetFreeze()
            }
            handler.postDelayed(this, FREEZE_CHECK_MS)
        }
    }

    // The watchdog is started only for live and reschedules itself every FREEZE_CHECK_MS until the
    // player is released, which drops it and any pending retry.
    if (isLive) handler.postDelayed(freezeRunnable, FREEZE_CHECK_MS)
    addAnalyticsListener(object : AnalyticsListener {
        override fun onPlayerReleased(eventTime: AnalyticsListener.EventTime) = handler.removeCallbacksAndMessages(null)
    })

    addListener(object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                // Real playback resets the backoff, so a later failure starts again at 1200 ms.
                retries = 0
                cancelStall()
            }
        }

        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_BUFFERING -> armStall()
                Player.STATE_READY -> {
                    retries = 0
                    cancelStall()
                }

                else -> cancelStall()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            cancelStall()
            // Quedo detras de la ventana en vivo: pedir el vivo de nuevo en
            // silencio, SIN consumir reintentos.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                try {
                    seekToDefaultPosition()
                    prepare()
                } catch (_: Throwable) {
                }
                return
            }
            scheduleRetry()
        }
    })
}

private fun newBasePlayer(
    context: Context,
    userAgent: String?,
    isLive: Boolean,
    forceSoftware: Boolean = false,
    onNeedSoftware: (() -> Unit)? = null,
    reinjectUrl: String? = null,
): ExoPlayer {
    val player = ExoPlayer.Builder(context)
        .setRenderersFactory(renderers(context, forceSoftware))
        .setLoadControl(loadControl(isLive))
        .setMediaSourceFactory(mediaSourceFactory(context, httpFactory(userAgent)))
        .build()
    // Holds wake and Wi-Fi locks while playing a network stream.
    player.setWakeMode(C.WAKE_MODE_NETWORK)
    // Pauses when audio output becomes noisy, for example when headphones are unplugged.
    player.setHandleAudioBecomingNoisy(true)
    // Informa al protector de pantalla si el video esta realmente
    // reproduciendose.
    player.addListener(object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            ScreensaverState.actuallyPlaying = isPlaying
        }
    })
    applyPlaybackPrefs(player)
    player.attachAutoRecovery(isLive, onNeedSoftware, reinjectUrl = reinjectUrl)
    return player
}

/** ExoPlayer que carga una URL directa. isLive para streams live. */
fun buildExoPlayer(
    context: Context,
    url: String,
    userAgent: String?,
    isLive: Boolean = false,
    forceSoftware: Boolean = false,
    ext: String? = null,
    onNeedSoftware: (() -> Unit)? = null,
): ExoPlayer {
    // Only live players get a URL to reinject. VOD recovery re-prepares the current item.
    val player = newBasePlayer(context, userAgent, isLive, forceSoftware, onNeedSoftware, reinjectUrl = if (isLive) url else null)
    // VOD: forzar el contenedor por la extension del catalogo (.ts/.mkv) cuando
    // la URL no trae extension en el path.
    val item =
        if (isLive) liveMediaItem(url) else vodMediaItem(url, ext)
    player.setMediaItem(item)
    player.prepare()
    player.playWhenReady = true
    return player
}

private fun vodMediaItem(url: String, ext: String?): MediaItem {
    // An explicit ext wins over the URL. A URL without a dot gives "" and no MIME. A query after
    // the extension, as in "a.ts?x=1", gives "ts?x=1", which matches nothing.
    val e = (ext ?: url.substringAfterLast('.', "")).lowercase().trim()
    val mime = when (e) {
        "ts", "mpegts" -> MimeTypes.VIDEO_MP2T
        "mkv" -> MimeTypes.VIDEO_WEBM
        "mp4", "m4v", "mov" -> MimeTypes.VIDEO_MP4
        "avi" -> MimeTypes.VIDEO_AVI
        "webm" -> MimeTypes.VIDEO_WEBM
        "m3u8" -> MimeTypes.APPLICATION_M3U8
        else -> null
    }
    // With no MIME type, ExoPlayer infers the format itself.
    return MediaItem.Builder().setUri(url).apply { mime?.let { setMimeType(it) } }.build()
}

/** Player vacio (se alimenta despues con setMediaItem). */
fun newExoPlayer(
    context: Context,
    userAgent: String?,
    forceSoftware: Boolean = false,
    onNeedSoftware: (() -> Unit)? = null,
): ExoPlayer = newBasePlayer(context, userAgent, isLive = true, forceSoftware, onNeedSoftware)
