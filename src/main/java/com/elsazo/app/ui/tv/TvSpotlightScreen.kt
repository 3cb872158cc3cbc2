package com.elsazo.app.ui.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.SpotlightCard
import com.elsazo.app.data.api.SpotlightItem
import com.elsazo.app.ui.AutoRefresh

@Composable
fun TvSpotlightScreen(
    slug: String,
    onOpenItem: (SpotlightItem) -> Unit,
    onBack: () -> Unit,
    vm: SpotlightViewModel = viewModel(),
) {
    // Keyed on slug, so this reruns when the section changes. The Unit-keyed refresh below runs
    // only once each time the screen enters composition, not on a slug change.
    LaunchedEffect(slug) { vm.load(slug) }
    // Refresca el contenido al abrir la sección.
    LaunchedEffect(Unit) { vm.refreshOnOpen(slug) }
    // Auto-refresh mientras la sección está en pantalla.
    AutoRefresh { vm.refreshOnOpen(slug) }

    BackHandler { onBack() }

    val d = vm.data
    Box(Modifier.fillMaxSize().background(Color(0xFF0A0C11))) {
        when {
            vm.loading -> Text(
                "Cargando…", color = Color.White, modifier = Modifier.align(Alignment.Center),
                fontSize = 16.sp,
            )
            // Loading is checked first, so the spinner text replaces any data already held. After
            // that, an error message takes priority over the empty-section text. Null data and an
            // empty card list fall back to the same message.
            vm.error != null || d == null || d.cards.isEmpty() -> Text(
                vm.error ?: "Esta sección no tiene contenido por ahora.",
                color = Color(0xFFB9C0CF), modifier = Modifier.align(Alignment.Center), fontSize = 16.sp,
            )
            else -> SpotlightHero(card = d.cards.first(), onOpenItem = onOpenItem)
        }
    }
}

/**
 * Hero de una card de spotlight.
 * Layout: gradiente de izquierda, logo del evento o título, botón ▶ Ver ahora,
 * descripción multilínea y rail horizontal de tarjetas (miniaturas + título).
 */
@Composable
private fun SpotlightHero(card: SpotlightCard, onOpenItem: (SpotlightItem) -> Unit) {
    val accent = ServiceLocator.branding.accent
    // Auto-foco en ▶ Ver ahora al entrar.
    val verAhoraFocus = remember { FocusRequester() }
    // requestFocus no se puede llamar durante composición: se hace en LaunchedEffect
    // tras el frame de composición, con un withFrameNanos para esperar al layout.
    val primero = card.row.firstOrNull()
    var pedirFoco by remember { mutableStateOf(false) }
    // The key is a Boolean, so the focus request fires when the row goes from empty to non-empty.
    // It does not fire again when a different item becomes first.
    LaunchedEffect(primero != null) { if (primero != null) pedirFoco = true }
    Box(Modifier.fillMaxSize()) {
        // Background full-bleed escalado a Crop.
        if (!card.background.isNullOrBlank()) {
            AsyncImage(
                model = card.background, contentDescription = card.title,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
        } else {
            Box(Modifier.fillMaxSize().background(Color(0xFF10131A)))
        }
        // Oscurece la izquierda y aclara hacia la derecha.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(
            0f to Color.Black.copy(alpha = 0.85f),
            0.55f to Color.Black.copy(alpha = 0.18f),
            1f to Color.Transparent,
        )))
        // Gradiente vertical: arriba algo oscuro, medio transparente, abajo oscuro fuerte.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
            0f to Color.Black.copy(alpha = 0.35f),
            0.5f to Color.Transparent,
            1f to Color.Black.copy(alpha = 0.92f),
        )))
        Column(Modifier.fillMaxSize().padding(48.dp), verticalArrangement = Arrangement.Top) {
            // ── Columna izquierda con la info del evento ─────────────────────────
            Column(Modifier.weight(1f).fillMaxWidth(0.5f), verticalArrangement = Arrangement.Top) {
                if (!card.label.isNullOrBlank()) {
                    Text(
                        card.label.uppercase(ES), color = accent,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                }
                // The logo wins over the title. If both are blank, nothing is drawn, but the 22dp
                // spacer below still applies.
                if (!card.logo.isNullOrBlank()) {
                    AsyncImage(
                        model = card.logo, contentDescription = card.title,
                        modifier = Modifier.heightIn(max = 120.dp).widthIn(max = 380.dp),
                        contentScale = ContentScale.Fit,
                    )
                } else if (!card.title.isNullOrBlank()) {
                    Text(
                        card.title, color = Color.White,
                        fontSize = 46.sp, fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.height(22.dp))
                if (primero != null) {
                    // The flag is cleared after the request, since clearing it changes this
                    // effect's key and would cancel the frame wait. withFrameNanos waits one frame
                    // so the button's focusRequester is attached before requestFocus. requestFocus
                    // throws if the requester is not attached, for example when the button has
                    // already left composition, and runCatching swallows that.
                    LaunchedEffect(pedirFoco) {
                        if (pedirFoco) {
                            withFrameNanos { }
                            runCatching { verAhoraFocus.requestFocus() }
                            pedirFoco = false
                        }
                    }
                    // The button opens the first row item, the same item as the first thumbnail in
                    // the rail.
                    VerAhoraButton(
                        text = card.button?.takeIf { it.isNotBlank() } ?: "Ver ahora",
                        accent = accent,
                        modifier = Modifier.focusRequester(verAhoraFocus),
                        onClick = { onOpenItem(primero) },
                    )
                }
                if (!card.description.isNullOrBlank()) {
                    Spacer(Modifier.height(18.dp))
                    // Longer descriptions are cut at three lines.
                    Text(
                        card.description, color = Color(0xFFD7DBE8),
                        fontSize = 16.sp, maxLines = 3,
                    )
                }
            }

            // ── Rail horizontal de miniaturas al fondo ─────────────────────────
            if (card.row.isNotEmpty()) {
                val state = rememberLazyListState()
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    state = state,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    itemsIndexed(card.row) { _, item ->
                        SpotThumb(item, accent) { onOpenItem(item) }
                    }
                }
            }
        }
    }
}

/** Botón ▶ Ver ahora con fondo del color de acento. */
@Composable
private fun VerAhoraButton(
    text: String,
    accent: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // Icono ▶ + texto.
    Row(
        modifier = modifier
            .background(accent, shape)
            .tvClickable(shape, focusScale = 1.05f, borderColor = Color.White, onClick = onClick)
            .padding(horizontal = 28.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(
            Icons.Filled.PlayArrow, null, modifier = Modifier.size(24.dp),
            tint = textoContraste(accent),
        )
        Spacer(Modifier.width(8.dp))
        Text(text, color = textoContraste(accent), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Miniatura 16:9 + título para el rail de spotlight. Foco = borde del color de acento.
 * Si item.type == "live" dibuja un badge "EN VIVO" en la esquina superior.
 */
@Composable
private fun SpotThumb(item: SpotlightItem, accent: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Column(modifier = modifier.width(230.dp)) {
        Box(
            Modifier
                .fillMaxWidth().height(130.dp)
                .background(Color(0xFF1B2030), shape)
                .tvClickable(shape, focusScale = 1.07f, borderColor = accent, onClick = onClick),
        ) {
            if (!item.poster.isNullOrBlank()) {
                // Without a poster, the box keeps its plain dark rounded background. The clip is
                // needed because the background's shape does not clip child images.
                AsyncImage(
                    model = item.poster, contentDescription = item.title,
                    modifier = Modifier.fillMaxSize().clip(shape),
                    contentScale = ContentScale.Crop,
                )
            }
            // Only the exact string "live" shows the badge. Any other value, or null, shows none.
            if (item.type == "live") {
                Text(
                    "EN VIVO",
                    modifier = Modifier.align(Alignment.TopStart).padding(8.dp)
                        .background(Color(0xE0D11919), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
        // Titles are cut to one line to keep every thumbnail the same height.
        Text(
            item.title, color = Color(0xFFC3CAD9), fontSize = 13.sp, maxLines = 1,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/** Color del texto según el contraste del color de acento. */
private fun textoContraste(c: Color): Color {
    // Weighted luminance using the 0.299/0.587/0.114 weights on the colour's stored components.
    // For example, yellow (1, 1, 0) gives 0.886, so the text is dark. Pure red gives 0.299, so the
    // text is white. A value of exactly 0.6 also gets white text.
    val l = 0.299f * c.red + 0.587f * c.green + 0.114f * c.blue
    return if (l > 0.6f) Color(0xFF101010) else Color.White
}
