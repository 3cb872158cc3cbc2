/*
 * Draws a logo that bounces around a black, full-screen area. Position and velocity are kept in
 * remembered state, in pixels. A frame loop advances the position each frame and reverses the
 * velocity at each edge. The logo box reads the position when it is placed.
 */
package com.elsazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.tv.RaidLogo
import kotlin.math.roundToInt

/**
 * A bouncing DVD-screensaver-style logo. Moves the branding logo (or the built-in
 * logo when there is none) around the screen, bouncing off the edges.
 */
@Composable
fun DvdScreensaver() {
    val logo = ServiceLocator.branding.logo
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        val density = LocalDensity.current
        // These sizes are converted to pixels so they match the units of the position state.
        val w = with(density) { maxWidth.toPx() }
        val h = with(density) { maxHeight.toPx() }
        val boxW = with(density) { 220.dp.toPx() }
        val boxH = with(density) { 96.dp.toPx() }

        val x = remember { mutableStateOf(60f) }
        val y = remember { mutableStateOf(60f) }
        // Speed is a fixed number of pixels per frame, so how fast the logo moves depends on the
        // display's frame rate.
        val vx = remember { mutableStateOf(2.4f) }
        val vy = remember { mutableStateOf(1.9f) }

        // The loop restarts with the new bounds when the size changes, while the remembered
        // position and velocity carry over.
        LaunchedEffect(w, h) {
            while (true) {
                withFrameNanos {
                    var nx = x.value + vx.value
                    var ny = y.value + vy.value
                    if (nx < 0) { nx = 0f; vx.value = -vx.value }
                    // The right edge is clamped, not mirrored. For example, with w=1920 and
                    // boxW=440, an x of 1479 plus 2.4 gives 1481.4, so x becomes 1480 and vx
                    // becomes -2.4.
                    if (nx > w - boxW) { nx = w - boxW; vx.value = -vx.value }
                    if (ny < 0) { ny = 0f; vy.value = -vy.value }
                    if (ny > h - boxH) { ny = h - boxH; vy.value = -vy.value }
                    x.value = nx; y.value = ny
                }
            }
        }

        // The offset lambda reads the state during placement, so each frame's move repositions the
        // box without recomposing it.
        Box(
            Modifier
                .offset { IntOffset(x.value.roundToInt(), y.value.roundToInt()) }
                .size(width = 220.dp, height = 96.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (logo != null) {
                AsyncImage(model = logo, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            } else {
                RaidLogo(fontSize = 40)
            }
        }
    }
}
