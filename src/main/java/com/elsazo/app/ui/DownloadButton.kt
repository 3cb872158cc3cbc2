/*
 * Renders a clickable row that shows one item's offline download state, reading two ServiceLocator
 * sources on each composition: the download manager's active progress map and the download store.
 * The when block picks the label, the icon and whether a tap cancels. The click handler then
 * either cancels or starts the download with the item's metadata. Focus is tracked locally to swap
 * background and foreground colors.
 */
package com.elsazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsazo.app.ServiceLocator

/**
 * Botón de descarga offline reutilizable.
 * Tap = Descargar · mientras baja = % con Cancelar.
 * Si la descarga falló (progreso negativo) = "Reintentar".
 * Si ya está bajada = "Descargado" (sin acción al pulsar).
 */
@Composable
fun DownloadButton(
    type: String, id: Int, ext: String?, seriesId: Int?,
    title: String?, poster: String?,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val dm = ServiceLocator.downloads
    val store = ServiceLocator.downloadStore
    // Progress is looked up by a "type:id" key; a missing entry means no download is running or
    // failed for this item.
    val progress = dm.active["$type:$id"]
    val saved = store.get(type, id)
    var focused by remember { mutableStateOf(false) }

    // Order matters: a stored copy wins over any progress entry. Example: progress 0.375 gives
    // "37% · Cancelar", since toInt truncates.
    val (label, icon, busy) = when {
        saved != null -> Triple("Descargado", Icons.Filled.CheckCircle, false)
        progress != null && progress < 0f -> Triple("Reintentar", Icons.Filled.Download, false)
        progress != null -> Triple("${(progress * 100).toInt()}% · Cancelar", Icons.Filled.Close, true)
        else -> Triple("Descargar", Icons.Filled.Download, false)
    }
    val accent = ServiceLocator.branding.accent
    // Only a stored download disables the tap, so the retry state calls start again just like a
    // first download.
    val enabled = saved == null

    // The focused background is solid white, which is why the icon and text switch to black when
    // focused.
    val bg = if (focused) Color.White else Color.White.copy(alpha = 0.10f)
    val base = modifier
        .background(bg, RoundedCornerShape(10.dp))
        .onFocusChanged { focused = it.isFocused }
        .clickable(enabled = enabled) {
            // busy is true only in the progress state, so cancel is never called for a failed or
            // idle item.
            if (busy) dm.cancel(type, id)               // estado cancelar
            else dm.start(type, id, ext, seriesId, title, poster)   // iniciar
        }

    Row(
        modifier = base.padding(horizontal = if (compact) 10.dp else 16.dp,
            vertical = if (compact) 7.dp else 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon takes the accent color only once the item is saved and the row is not focused.
        Icon(icon, contentDescription = null,
            modifier = Modifier.size(if (compact) 18.dp else 20.dp),
            tint = if (focused) Color.Black else if (saved != null) accent else Color.White)
        // In compact mode the label is shown only while downloading; the other states show just
        // the icon.
        if (!compact) {
            Spacer(Modifier.width(8.dp))
            Text(label, color = if (focused) Color.Black else Color.White,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        } else if (busy) {
            Spacer(Modifier.width(5.dp))
            Text(label, color = if (focused) Color.Black else Color.White, fontSize = 11.sp)
        }
    }
}
