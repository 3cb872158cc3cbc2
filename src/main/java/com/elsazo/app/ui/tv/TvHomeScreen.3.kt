package com.elsazo.app.ui.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsazo.app.data.api.Section
import com.elsazo.app.ui.theme.raidRed

// Slugs de las secciones de funciones; el resto se agrupan en la fila "Contenido".
private val FUNCTION_SLUGS = setOf("search", "favs", "favorites", "continue", "downloads", "settings", "exit")

/** Layout 2: fila de contenido + fila de funciones abajo. */
@Composable
private fun HomeLayoutTwo(
    tiles: List<Section>,
    welcomeMsg: String?,
    vence: String,
    firstFocus: FocusRequester,
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit,
) {
    // Tiles are split by exact slug match, in their original order. Each tile lands in exactly one
    // of the two rows.
    val contentTiles = tiles.filter { it.slug !in FUNCTION_SLUGS }
    val functionTiles = tiles.filter { it.slug in FUNCTION_SLUGS }
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start) {
        if (welcomeMsg != null) {
            Text(text = welcomeMsg, color = Color(0xFFC9D2D0), fontSize = 18.sp,
                modifier = Modifier.padding(bottom = 22.dp),)
        }
        if (contentTiles.isNotEmpty()) {
            CarouselLabel("Contenido")
            TileCarousel(contentTiles, firstFocus, onOpenSection, onLogout, big = false)
        }
        if (functionTiles.isNotEmpty()) {
            // The gap sits inside this branch, so it appears only when a function row follows.
            Spacer(Modifier.height(24.dp))
            CarouselLabel("Funciones")
            // firstFocus goes to the function row only when no content row exists, so at most one
            // carousel ever receives it. With no tiles at all, neither row gets it.
            TileCarousel(functionTiles, if (contentTiles.isEmpty()) firstFocus else null,
                onOpenSection, onLogout, big = false)
        }
        // An empty string hides the expiry line entirely.
        if (vence.isNotEmpty()) {
            Text(text = vence, color = raidRed, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 22.dp),)
        }
    }
}

@Composable
private fun CarouselLabel(text: String) {
    Text(text = text, color = Color(0xFFAEB8B5), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 2.dp, bottom = 10.dp),)
}
