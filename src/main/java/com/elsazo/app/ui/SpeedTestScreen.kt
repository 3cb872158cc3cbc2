/*
 * Runs a one-time network speed test when the screen opens and shows the ping, download and upload
 * results as three cards. A single LaunchedEffect measures the three in order and writes each
 * result into its own remembered state. That makes the cards fill in one after another. Each
 * card's text comes from those states: a null value means not yet measured, a negative one shows
 * "Sin respuesta", and any other value is shown in ms or Mbps. The back arrow only calls onBack.
 */
package com.elsazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsazo.app.core.SpeedTest
import com.elsazo.app.ui.theme.RaidBg
import com.elsazo.app.ui.theme.RaidMuted
import com.elsazo.app.ui.theme.RaidSurface
import com.elsazo.app.ui.tv.tvClickable

/** Prueba de velocidad: ping, descarga y subida contra el servidor, una cifra tras otra. */
@Composable
fun SpeedTestScreen(onBack: () -> Unit) {
    // null = aún no medido; -1 = sin respuesta del servidor.
    var ping by remember { mutableStateOf<Long?>(null) }
    var down by remember { mutableStateOf<Double?>(null) }
    var up by remember { mutableStateOf<Double?>(null) }
    // Keyed on Unit, so the test runs once when the screen enters composition and not on each
    // recomposition. Leaving the screen cancels the coroutine, so a half-finished test just stops.
    LaunchedEffect(Unit) {
        // The three calls run in sequence in one coroutine. Download starts only after ping has
        // returned, and upload only after download.
        ping = SpeedTest.pingMs()
        down = SpeedTest.downloadMbps()
        up = SpeedTest.uploadMbps()
    }

    Column(Modifier.fillMaxSize().background(RaidBg).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White,
                modifier = Modifier.size(30.dp).tvClickable(RoundedCornerShape(15.dp), onClick = onBack).padding(4.dp),
            )
            Spacer(Modifier.width(12.dp))
            Text("Prueba de velocidad", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // weight(1f) takes the height left under the header, the centred spacedBy places the cards
        // in the middle of it, and widthIn caps them at 420 dp on wide screens.
        Column(
            Modifier.weight(1f).widthIn(max = 420.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            // Solo la prueba en curso dice "Midiendo…"; las siguientes esperan con "—".
            SpeedFigure("Ping", ping?.let { if (it < 0) "Sin respuesta" else "$it ms" } ?: "Midiendo…")
            // The "—" or "Midiendo…" choice depends on the previous figure. With ping still null,
            // download shows "—". With ping = 35 and down still null, it shows "Midiendo…".
            SpeedFigure("Descarga", down?.let(::mbps) ?: if (ping == null) "—" else "Midiendo…")
            // Follows the same rule one step later. Upload waits with "—" until down has a value,
            // even a negative one.
            SpeedFigure("Subida", up?.let(::mbps) ?: if (down == null) "—" else "Midiendo…")
        }
    }
}

/**
 * Negative values read as no response. Anything else gets one decimal, so 12.345 shows as "12.3
 * Mbps". The format uses the device's default locale, which may print a comma as the decimal mark.
 */
private fun mbps(v: Double) = if (v < 0) "Sin respuesta" else "%.1f Mbps".format(v)

@Composable
private fun SpeedFigure(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().background(RaidSurface, RoundedCornerShape(12.dp)).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label's weight(1f) takes the free width and pushes the value to the right edge.
        Text(label, color = RaidMuted, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Text(value, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}
