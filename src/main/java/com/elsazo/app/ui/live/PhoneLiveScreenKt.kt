package com.elsazo.app.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.Channel

@Composable
private fun HDiv() = Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha=0.08f)))

/** Favoritos + título del canal. */
@Composable
private fun LiveActionsBar(current: Channel?, accent: Color, onFavChanged: () -> Unit = {}) {
    // With no channel, the bar renders nothing.
    current ?: return
    // Keyed on the channel id, so switching channels re-reads the flag. For the same id, a change
    // made to favorites elsewhere does not show here, because this state is not re-read.
    val isFav = remember(current.id) { mutableStateOf(ServiceLocator.favorites.isFav(current.id)) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Botón Favoritos con icono + texto
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(if (isFav.value) accent.copy(alpha = .22f) else Color.White.copy(alpha = .10f))
                .clickable {
                    ServiceLocator.favorites.toggle(current)
                    // Re-read the flag from the store instead of negating the local value, so the
                    // chip shows what the store actually holds after the toggle.
                    isFav.value = ServiceLocator.favorites.isFav(current.id)
                    // Called after the local flag is updated, so the caller is notified once the
                    // chip already reflects the new state.
                    onFavChanged()
                }
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            Icon(
                if (isFav.value) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = if (isFav.value) "Quitar de favoritos" else "Agregar a favoritos",
                tint = if (isFav.value) accent else Color.White,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(7.dp))
            Text(if (isFav.value) "En favoritos" else "Favorito", color = Color.White, fontSize = 13.sp)
        }

        // Takes all leftover width, so the title sits at the right edge.
        Spacer(Modifier.weight(1f))

        // Título del canal a la derecha
        Text(
            current.title ?: "",
            color = Color.White.copy(alpha = .55f),
            fontSize = 12.sp,
            maxLines = 1,
        )
    }
}
