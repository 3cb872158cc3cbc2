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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.elsazo.app.core.ContinueItem
import com.elsazo.app.ui.theme.RaidBg
import com.elsazo.app.ui.theme.RaidMuted
import com.elsazo.app.ui.theme.RaidRed
import com.elsazo.app.ui.theme.RaidSurface
import com.elsazo.app.ui.tv.posterColor
import com.elsazo.app.ui.tv.tvClickable

/**
 * "Continuar viendo": lo guardado en [ContinueStore][com.elsazo.app.core.ContinueStore], más
 * reciente primero, con su barra de progreso. Abrir una entrada la reanuda.
 */
@Composable
fun ContinueScreen(onOpen: (ContinueItem) -> Unit, onBack: () -> Unit) {
    val store = ServiceLocator.continueStore
    // Read each time the screen enters composition, so a return from the player shows the new order.
    val items = remember { store.all() }
    Column(Modifier.fillMaxSize().background(RaidBg).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
            }
            Text("Continuar viendo", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        if (items.isEmpty()) Text("Nada para continuar todavía.", color = RaidMuted, fontSize = 15.sp)
        else LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(items, key = { "${it.type}:${it.id}" }) { c -> ContinueRow(c, store.fraction(c)) { onOpen(c) } }
        }
    }
}

@Composable
private fun ContinueRow(c: ContinueItem, fraction: Float, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Row(
        Modifier.fillMaxWidth().background(RaidSurface, shape).tvClickable(shape, onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(width = 64.dp, height = 92.dp).clip(RoundedCornerShape(8.dp)).background(posterColor(c.id))) {
            if (!c.poster.isNullOrBlank()) {
                AsyncImage(c.poster, c.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(c.title ?: "—", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(if (c.type == "episode") "Episodio" else "Película", color = RaidMuted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            // fraction is 0..1 of the duration; 0 when the duration is unknown.
            Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x33FFFFFF))) {
                Box(Modifier.fillMaxWidth(fraction).height(4.dp).background(RaidRed))
            }
        }
    }
}
