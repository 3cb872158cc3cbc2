package com.elsazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.elsazo.app.ui.player.LivePlayback
import com.elsazo.app.ui.player.surfacePlayerView

/**
 * Mini reproductor del vivo minimizado (móvil), abajo a la derecha sobre la navegación: el canal
 * sigue sonando; tocar el video o expandir vuelve a su sección, cerrar detiene el vivo.
 */
@Composable
fun MiniLivePlayer(onExpand: () -> Unit, onClose: () -> Unit) {
    val player = LivePlayback.player ?: return
    Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.BottomEnd) {
        Column(Modifier.width(220.dp).clip(RoundedCornerShape(12.dp)).background(Color.Black)) {
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clickable(onClick = onExpand)) {
                AndroidView(
                    factory = { c -> surfacePlayerView(c).apply { useController = false; this.player = player } },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { pv -> pv.player = null },
                )
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(LivePlayback.title.orEmpty(), color = Color.White, fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f))
                Icon(Icons.Filled.OpenInFull, contentDescription = "Expandir", tint = Color.White,
                    modifier = Modifier.size(28.dp).clickable(onClick = onExpand).padding(4.dp))
                Icon(Icons.Filled.Close, contentDescription = "Cerrar", tint = Color.White,
                    modifier = Modifier.size(28.dp).clickable(onClick = onClose).padding(4.dp))
            }
        }
    }
}
