package com.elsazo.app.ui.tv

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsazo.app.data.api.Section
import com.elsazo.app.ui.theme.raidRed
import com.elsazo.app.ui.webIconFor

// Secciones de función (búsqueda, favoritos, ajustes, salir…) → van en una fila aparte del contenido.
private val FUNCTION_SLUGS = setOf("search", "favs", "favorites", "continue", "downloads", "settings", "exit")

@Composable
private fun TileCarousel(
    tiles: List<Section>,
    firstFocus: FocusRequester?,
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit,
    big: Boolean = false
) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        tiles.forEachIndexed { idx, s ->
            val name = s.name
            // Web sections take their icon from the section's icon field; all others map from the
            // slug.
            val icon = if (s.type == "web") webIconFor(s.icon) else iconFor(s.slug)
            val live = (s.slug == "tv_live" || s.slug == "live_usa")
            val requiresPin = s.requiresPin
            // Only the first tile gets the requester; a null requester leaves every tile without
            // one.
            val tileMod = if (idx == 0 && firstFocus != null) Modifier.focusRequester(firstFocus) else Modifier
            // Keyed on the section and both callbacks so the click lambda is rebuilt only when one
            // of them changes; the "exit" slug logs out instead of opening a section.
            val onClick = remember(s, onLogout, onOpenSection) {
                { if (s.slug == "exit") onLogout() else onOpenSection(s) }
            }
            MenuTile(name, icon, live, requiresPin, big, tileMod, onClick)
        }
    }
}

// ╔══════════════════════════════════════════════════════════════════════╗
// ║  HOME — diseño 3                                                     ║
// ╚══════════════════════════════════════════════════════════════════════╝
@Composable
private fun HomeLayoutThree(
    tiles: List<Section>,
    welcomeMsg: String?,
    vence: String,
    firstFocus: FocusRequester?,
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit
) {
    // Saludo: el mensaje configurable, o "Bienvenido" si no hay.
    val greeting1 = welcomeMsg
    // Each tile lands in exactly one of the two lists, keeping its original order.
    val contentTiles = tiles.filter { it.slug !in FUNCTION_SLUGS }
    val funcTiles = tiles.filter { it.slug in FUNCTION_SLUGS }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        Text(greeting1 ?: "Bienvenido", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Light, modifier = Modifier.padding(bottom = 30.dp))

        // An empty content row is skipped entirely rather than drawn as an empty carousel.
        if (contentTiles.isNotEmpty()) TileCarousel(contentTiles, firstFocus, onOpenSection, onLogout)
        // Salto + segunda fila para las funciones; toman el foco inicial solo si no hay contenido
        if (funcTiles.isNotEmpty()) {
            Spacer(Modifier.height(26.dp))
            // The function row takes firstFocus only when there is no content row, so at most one
            // tile ever holds the requester.
            TileCarousel(funcTiles, if (contentTiles.isEmpty()) firstFocus else null, onOpenSection, onLogout)
        }
        // An empty string hides the expiry line.
        if (vence.isNotEmpty()) Text(vence, color = raidRed, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 26.dp))
    }
}
