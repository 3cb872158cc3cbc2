package com.elsazo.app.ui.player

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.Channel

/**
 * Reproducción en vivo compartida, para MINIMIZAR el player mientras el
 * usuario navega y el stream sigue corriendo de fondo.
 */
object LivePlayback {
    /** True mientras hay un canal en vivo sonando. */
    var active: Boolean by mutableStateOf(false)

    /** True cuando el player se minimizó y solo reproduce de fondo. */
    var minimized: Boolean by mutableStateOf(false)

    /** Título del canal en reproducción. */
    var title: String? by mutableStateOf(null)

    // Posición del canal en reproducción: sección, canal, categoría e índice.
    var section: String? = null
    /**
     * Unlike title, these are plain fields rather than Compose state, so changing them does not
     * trigger recomposition.
     */
    var channel: Channel? = null
    var catIdx: Int = 0
    /**
     * -1 means no channel position, and stop resets it to this.
     */
    var pos: Int = -1

    /**
     * El ExoPlayer en vivo, creado en [acquire] y liberado en [stop].
     */
    var player: ExoPlayer? = null
        private set

    /**
     * Devuelve el ExoPlayer en vivo, creándolo en la primera llamada con el agente de
     * reproducción de la marca.
     */
    fun acquire(ctx: Context): ExoPlayer =
        player ?: newExoPlayer(
            ctx.applicationContext,
            ServiceLocator.branding.playbackAgent,
        ).also { player = it }

    /**
     * Registra el arranque de un canal. Empieza a pantalla completa.
     */
    fun onStarted(section: String?, channel: Channel, catIdx: Int, pos: Int) {
        this.section = section
        this.channel = channel
        this.catIdx = catIdx
        this.pos = pos
        this.title = channel.title
        active = true
        // A new channel always opens full screen, even if the previous one was minimized.
        minimized = false
    }

    /** Minimiza, si hay un canal activo y un player. */
    fun minimize() {
        // Ignored when nothing is playing, so minimized is never set without a channel and a
        // player.
        if (active && player != null) minimized = true
    }

    /** Vuelve a expandir a pantalla completa. */
    fun enterFull() {
        minimized = false
    }

    /**
     * Detiene el vivo: limpia el estado, detiene y libera el player.
     */
    fun stop() {
        minimized = false
        active = false
        title = null
        channel = null
        pos = -1
        // Any exception from stop, clearMediaItems or release is swallowed, so the player
        // reference is still cleared and the next acquire builds a new player.
        player?.let { p ->
            runCatching { p.stop(); p.clearMediaItems(); p.release() }
        }
        player = null
    }
}
