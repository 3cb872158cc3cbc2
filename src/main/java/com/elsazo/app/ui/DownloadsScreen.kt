package com.elsazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.DownloadItem
import com.elsazo.app.ui.theme.RaidBg
import com.elsazo.app.ui.theme.RaidMuted
import com.elsazo.app.ui.theme.RaidSurface
import com.elsazo.app.ui.tv.tvClickable

/**
 * Descargas para ver sin conexión: las que están bajando (con Cancelar) y las guardadas,
 * con su tamaño y vencimiento. Pulsar una la reproduce; «Eliminar» borra el archivo.
 */
@Composable
fun DownloadsScreen(onPlay: (DownloadItem) -> Unit, onBack: () -> Unit) {
    val store = ServiceLocator.downloadStore
    val dm = ServiceLocator.downloads
    var items by remember { mutableStateOf(store.all()) }
    // Al terminar (o cancelarse) una descarga en curso, la lista guardada se relee.
    LaunchedEffect(dm.active.size) { items = store.all() }

    Column(Modifier.fillMaxSize().background(RaidBg).padding(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SmallButton("Volver", onBack)
            Spacer(Modifier.width(16.dp))
            Text("Descargas", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(12.dp))
            Text("${items.size} · ${formatSize(store.totalBytes())}", color = RaidMuted, fontSize = 14.sp)
        }
        Spacer(Modifier.height(16.dp))
        if (items.isEmpty() && dm.active.isEmpty()) {
            Text("No tienes descargas.", color = RaidMuted, fontSize = 15.sp)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(dm.active.keys.toList(), key = { "active:$it" }) { k ->
                val p = dm.active[k] ?: 0f
                Row(
                    Modifier.fillMaxWidth().background(RaidSurface, RoundedCornerShape(10.dp)).padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(dm.activeTitles[k] ?: k, color = Color.White, fontSize = 16.sp)
                        // Progress is -1 after a failure: the retry is on the title's own button.
                        Text(
                            if (p < 0f) "Error en la descarga" else "Descargando ${(p * 100).toInt()}%",
                            color = RaidMuted, fontSize = 13.sp,
                        )
                    }
                    SmallButton(if (p < 0f) "Quitar" else "Cancelar") {
                        val (type, id) = k.split(":").let { it[0] to it[1].toInt() }
                        dm.cancel(type, id)
                    }
                }
            }
            items(items, key = { "${it.type}:${it.id}" }) { d ->
                Row(
                    Modifier.fillMaxWidth().background(RaidSurface, RoundedCornerShape(10.dp))
                        .tvClickable(onClick = { onPlay(d) }).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(width = 54.dp, height = 78.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFF15100F))) {
                        if (!d.poster.isNullOrBlank()) {
                            AsyncImage(model = d.poster, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                        }
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(d.title ?: "${d.type}-${d.id}", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            listOfNotNull(
                                if (d.type == "episode") "Episodio" else "Película",
                                formatSize(d.sizeBytes),
                                expiryLabel(d.expiresAt),
                            ).joinToString(" · "),
                            color = RaidMuted, fontSize = 13.sp,
                        )
                    }
                    SmallButton("Eliminar") {
                        store.remove(d.type, d.id)
                        items = store.all()
                    }
                }
            }
        }
    }
}

@Composable
private fun SmallButton(text: String, onClick: () -> Unit) {
    Box(
        Modifier.background(Color(0x22FFFFFF), RoundedCornerShape(8.dp))
            .tvClickable(shape = RoundedCornerShape(8.dp), onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) { Text(text, color = Color.White, fontSize = 14.sp) }
}

private fun formatSize(bytes: Long): String {
    val mb = bytes / 1_048_576.0
    return when {
        mb >= 1024 -> String.format("%.1f GB", mb / 1024)
        mb >= 1 -> String.format("%.1f MB", mb)
        else -> "${bytes / 1024} KB"
    }
}

/** «Vence en N días»; null si no vence (expiresAt 0). */
private fun expiryLabel(expiresAt: Long): String? {
    if (expiresAt <= 0L) return null
    val days = ((expiresAt - System.currentTimeMillis() + 86_399_999L) / 86_400_000L).coerceAtLeast(0L)
    return if (days == 1L) "Vence en 1 día" else "Vence en $days días"
}
