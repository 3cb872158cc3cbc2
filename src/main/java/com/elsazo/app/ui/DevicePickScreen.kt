/*
 * Shows a choice between a TV layout and a phone layout, with one card marked as suggested based
 * on the device's TV features or UI mode, and reports the pick through onPick as the string "tv"
 * or "phone". DevicePickScreen works out the suggestion once and passes it to two DeviceCard
 * instances. Each card keeps its own focus state, which drives its scale and border.
 */
package com.elsazo.app.ui

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsazo.app.ui.theme.raidMuted
import com.elsazo.app.ui.theme.raidRed

@Composable
fun DevicePickScreen(onPick: (String) -> Unit) {
    val ctx = LocalContext.current
    // Suggest TV when the device reports TV features or runs in television UI mode
    val suggestTv = remember {
        val pm = ctx.packageManager
        val leanback =
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        // If the service is not a UiModeManager, the safe cast gives null and the elvis makes uiTv
        // false, so the result rests on the feature checks alone.
        val uiTv = (ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
            ?.let { it.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION } ?: false
        leanback || uiTv
    }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("¿Qué tipo de dispositivo es?", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("Así adaptamos la app a tu pantalla.", color = raidMuted, fontSize = 14.sp)
        Spacer(Modifier.height(28.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            // The two cards get opposite suggested flags, so exactly one of them shows the
            // highlight and the "Sugerido" tag.
            DeviceCard("TV / Box", Icons.Filled.LiveTv, suggested = suggestTv) { onPick("tv") }
            DeviceCard("Celular / Tablet", Icons.Filled.Smartphone, suggested = !suggestTv) { onPick("phone") }
        }
        Spacer(Modifier.height(20.dp))
        Text("Podrás cambiarlo después en Ajustes.", color = raidMuted, fontSize = 12.sp)
    }
}

@Composable
private fun DeviceCard(label: String, icon: ImageVector, suggested: Boolean, onClick: () -> Unit) {
    // Each card holds its own focus flag, which is set only by onFocusChanged below.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(16.dp)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Column(
            Modifier
                .scale(if (focused) 1.07f else 1f)
                .size(width = 180.dp, height = 170.dp)
                .background(Color(0xFF15100F), shape)
                .border(
                    if (focused) 3.dp else if (suggested) 3.dp else 1.dp,
                    if (focused) Color.White else if (suggested) raidRed else Color.White.copy(alpha = 0.14f),
                    shape
                )
                .onFocusChanged { focused = it.isFocused }
                .clickable(onClick = onClick)
                .padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The null content description leaves the icon without its own accessibility label, so
            // the label text below names the card.
            Icon(icon, null, Modifier.size(64.dp), tint = raidRed)
            Spacer(Modifier.height(14.dp))
            Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (suggested) {
                Spacer(Modifier.height(6.dp))
                Text("Sugerido", color = raidRed, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
