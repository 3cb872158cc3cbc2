package com.elsazo.app.ui.player

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.Channel

/**
 * Reprodução de Direto partilhada, para MINIMIZAR o player enquanto o
 * utilizador navega e o stream se manter a correr ao fundo.
 */
object LivePlayback {
    /** True enquanto há um canal de Direto a tocar. */
    var active: Boolean by mutableStateOf(false)

    /** True quando o player foi minimizado e está a reproduzir só ao fundo. */
    var minimized: Boolean by mutableStateOf(false)

    /** Título do canal em reprodução. */
    var title: String? by mutableStateOf(null)

    // Posição do canal em reprodução: secção, canal, categoria e índice.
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
     * O ExoPlayer live, criado em [acquire] e libertado em [stop].
     */
    var player: ExoPlayer? = null
        private set

    /**
     * Devolve o ExoPlayer live, criando-o na primeira chamada com o agente de
     * reprodução da marca.
     */
    fun acquire(ctx: Context): ExoPlayer =
        player ?: newExoPlayer(
            ctx.applicationContext,
            ServiceLocator.branding.playbackAgent,
        ).also { player = it }

    /**
     * Regista o arranque de um canal. Inicia em modo total.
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

    /** Minimiza, se houver um canal ativo e um player. */
    fun minimize() {
        // Ignored when nothing is playing, so minimized is never set without a channel and a
        // player.
        if (active && player != null) minimized = true
    }

    /** Expande outra vez para o ecrã inteiro. */
    fun enterFull() {
        minimized = false
    }

    /**
     * Pára o live: limpa o estado, pára e liberta o player.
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
