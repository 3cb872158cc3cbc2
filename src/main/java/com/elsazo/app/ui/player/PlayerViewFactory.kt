package com.elsazo.app.ui.player

import android.content.Context
import android.view.LayoutInflater

import androidx.media3.ui.PlayerView

import com.elsazo.app.R
import com.elsazo.app.ServiceLocator

/** Inflates the TextureView-backed PlayerView layout. */
fun texturePlayerView(ctx: Context): PlayerView =
    LayoutInflater.from(ctx).inflate(R.layout.view_player_texture, null) as PlayerView

/**
 * Inflated without a parent, so the root's layout_* attributes are dropped; the caller must size
 * and attach the view.
 */
fun surfacePlayerView(ctx: Context): PlayerView =
    LayoutInflater.from(ctx).inflate(R.layout.view_player_surface, null) as PlayerView

/** Factory honoring the video surface setting (1 = surface, otherwise texture). */
fun livePlayerView(ctx: Context): PlayerView =
    if (ServiceLocator.playback.videoSurface == 1) surfacePlayerView(ctx)
    else texturePlayerView(ctx)
