package com.elsazo.app.ui.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

// Slugs de las secciones "de función"; el resto de tiles va al carrusel "Contenido".
private val FUNCTION_SLUGS = setOf("search", "favs", "favorites", "continue", "downloads", "settings", "exit")

/**
 * Home screen with two rows: content tiles first, then function tiles such as search or settings.
 */
@Composable
private fun HomeLayoutFour(
    tiles: List<Section>,
    welcomeMsg: String?,
    vence: String,
    firstFocus: FocusRequester,
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit
) {
    // Every tile lands in exactly one of the two rows, keeping its original order. Slugs must
    // match a set entry exactly.
    val content = tiles.filter { it.slug !in FUNCTION_SLUGS }
    val functions = tiles.filter { it.slug in FUNCTION_SLUGS }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        if (welcomeMsg != null) {
            Text(
                text = welcomeMsg,
                modifier = Modifier.padding(bottom = 20.dp),
                color = Color(0xFFC9D2D0),
                fontSize = 18.sp
            )
        }
        // Carrusel "Contenido": recibe el foco inicial.
        if (content.isNotEmpty()) {
            CarouselLabel("Contenido")
            TileCarousel(
                tiles = content,
                firstFocus = firstFocus,
                onOpenSection = onOpenSection,
                onLogout = onLogout,
                big = true
            )
        }
        // Carrusel "Funciones": solo toma el foco inicial si no hay contenido.
        if (functions.isNotEmpty()) {
            Spacer(Modifier.height(22.dp))
            CarouselLabel("Funciones")
            TileCarousel(
                tiles = functions,
                firstFocus = if (content.isEmpty()) firstFocus else null,
                onOpenSection = onOpenSection,
                onLogout = onLogout
            )
        }
        // An empty string hides the expiry line rather than leaving its padding as a gap.
        if (vence.isNotEmpty()) {
            Text(
                text = vence,
                modifier = Modifier.padding(top = 20.dp),
                color = raidRed,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
