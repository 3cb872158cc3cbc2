/*
 * Shared building blocks for the Android TV screens: a color palette, a focus-and-click modifier,
 * a ticking Spanish clock, branded logo and background, a top bar, a poster card, rating text and
 * full-screen loading and error states. TvTopBar puts BrandedLogo, which falls back to RaidLogo,
 * next to the pair from rememberClock. TvPoster wraps its card in tvClickable, fills the space
 * behind the image with posterColor and shows scores through formatRating. The logo and wallpaper
 * helpers read ServiceLocator.branding each time they compose.
 */
package com.elsazo.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.Item
import com.elsazo.app.ui.theme.raidBg
import com.elsazo.app.ui.theme.raidMuted
import com.elsazo.app.ui.theme.raidRed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

// ─── Helpers compartidos · Android TV ───

val ES = Locale("es", "MX")
val Star = Color(0xFFFFD84D)     // rating
val LiveGreen = Color(0xFF2CE86A)
val CardBg = Color(0xFF0D1A16)

private val POSTER_COLORS = listOf(
    0xFF2B3A4A, 0xFF3A2B4A, 0xFF2B4A3A, 0xFF4A3A2B, 0xFF4A2B2B,
    0xFF7A2D2D, 0xFF2D4A7A, 0xFF2D7A4A, 0xFF7A6A2D, 0xFF5A2D7A,
    0xFF2D6A7A, 0xFF7A3D5A, 0xFF3A3A2B,
).map { Color(it) }

/**
 * Picks a palette entry from the absolute id modulo the palette size (13), so the same id always
 * gets the same color; for example, id -27 gives 27 % 13 = 1, the second color.
 */
fun posterColor(id: Int): Color = POSTER_COLORS[Math.abs(id) % POSTER_COLORS.size]

/**
 * "Motor de foco": en TV no hay hover, así que el foco debe ser muy evidente.
 * Aplica escala + borde blanco grueso + sombra al enfocar.
 */
@Composable
fun Modifier.tvClickable(
    shape: Shape = RoundedCornerShape(10.dp),
    focusScale: Float = 1.06f,
    borderColor: Color = Color.White,
    onFocused: () -> Unit = {},
    onClick: () -> Unit,
): Modifier {
    // Each call site remembers its own focus flag, and that flag drives the scale, shadow and
    // border below.
    var focused by remember { mutableStateOf(false) }
    // Estable entre recomposiciones: evita reconstruir el listener.
    val focusChanged = remember(onFocused) {
        { fs: FocusState -> focused = fs.isFocused; if (fs.isFocused) onFocused() }
    }
    // Order matters: scale comes first so the whole card, border included, grows; shadow comes
    // before clip so the shadow isn't cut off; the border is always 3 dp wide and only turns
    // transparent, so focusing never shifts the layout; clickable comes last and makes the element
    // focusable, which lets onFocusChanged above see it.
    return this
        .scale(if (focused) focusScale else 1f)
        .shadow(if (focused) 10.dp else 0.dp, shape)
        .clip(shape)
        .border(width = 3.dp, color = if (focused) borderColor else Color.Transparent, shape = shape)
        .onFocusChanged(focusChanged)
        .clickable(onClick = onClick)
}

/** Hora y fecha en español, autoactualizadas. */
@Composable
fun rememberClock(): State<Pair<String, String>> {
    // Both formatters use the es-MX locale, so the date line shows the weekday name, the day and
    // the short month name in Spanish.
    val fmtT = remember { SimpleDateFormat("HH:mm", ES) }
    val fmtD = remember { SimpleDateFormat("EEEE d MMM", ES) }
    // The first value is formatted at once, so the first frame already shows the time. The loop
    // then refreshes every 15 s, which means a minute change can show up to 15 s late. The
    // coroutine stops when the caller leaves composition.
    return produceState(fmtT.format(Date()) to fmtD.format(Date())) {
        while (true) {
            val now = Date(); value = fmtT.format(now) to fmtD.format(now); delay(15_000)
        }
    }
}

/** Logo "RAI⚡D◦TV" (tvRED). Fallback cuando no hay logo de marca. */
@Composable
fun RaidLogo(fontSize: Int = 24) {
    // Sizes follow fontSize: with 20 the bolt is 24 dp and the trailing "tv" is 10 sp, aligned to
    // the row's bottom.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("RAI", color = Color.White, fontSize = fontSize.sp, fontWeight = FontWeight.Bold)
        Icon(Icons.Filled.Bolt, null, modifier = Modifier.size((fontSize + 4).dp), tint = raidRed)
        Text("D", color = Color.White, fontSize = fontSize.sp, fontWeight = FontWeight.Bold)
        Text("tv", modifier = Modifier.align(Alignment.Bottom).padding(start = 1.dp, bottom = 3.dp),
            color = raidRed, fontSize = (fontSize / 2).sp, fontWeight = FontWeight.Bold)
    }
}

/** Logo de marca o, si no hay, el logo ELSAZO. */
@Composable
fun BrandedLogo(fontSize: Int = 24) {
    val logo = ServiceLocator.branding.logo
    // A null branding logo selects the text logo instead.
    if (logo != null) {
        // Height is fixed at 84 dp and width may range from 84 to 340 dp; Fit keeps the image's
        // aspect ratio, and the image is anchored to the left edge.
        AsyncImage(
            model = logo, contentDescription = null,
            modifier = Modifier.height(84.dp).widthIn(min = 84.dp, max = 340.dp),
            alignment = Alignment.CenterStart,
            contentScale = ContentScale.Fit,
        )
    } else {
        RaidLogo(fontSize)
    }
}

/**
 * Fondo global de la app: wallpaper de marca (si lo hay) recortado a llenar la
 * pantalla + oscurecido para que la UI siga siendo legible, o el fondo oscuro de siempre si no hay.
 */
@Composable
fun BrandingBackground(content: @Composable () -> Unit) {
    // raidBg is painted first, so it shows while the wallpaper loads or when there is none. The
    // overlay then darkens the cropped image using the branding color and alpha, and content draws
    // last, on top.
    Box(Modifier.fillMaxSize().background(raidBg)) {
        val bg = ServiceLocator.branding.background
        if (bg != null) {
            AsyncImage(model = bg, contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            Box(Modifier.fillMaxSize()
                .background(ServiceLocator.branding.bgOverlayColor.copy(alpha = ServiceLocator.branding.bgOverlayAlpha)))
        }
        content()
    }
}

/** Barra superior compartida: logo de marca + título + (trailing) + reloj. */
@Composable
fun TvTopBar(title: String? = null, trailing: @Composable (() -> Unit)? = null) {
    // The pair is (time, date); reading .value subscribes the bar to each clock update.
    val (clockT, clockD) = rememberClock().value
    Row(Modifier.fillMaxWidth().padding(bottom = 18.dp), verticalAlignment = Alignment.CenterVertically) {
        BrandedLogo(20)
        Spacer(Modifier.width(16.dp))
        if (title != null) Text(title, color = Color(0xFFDFE4E3), fontSize = 20.sp)
        // The weighted spacer pushes the trailing slot and the clock to the right edge.
        Spacer(Modifier.weight(1f))
        // The gap before the clock is added only when trailing content exists.
        trailing?.invoke(); if (trailing != null) Spacer(Modifier.width(18.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(clockT, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(clockD, color = raidMuted, fontSize = 11.sp)
        }
    }
}

/** Carátula: póster local (colores deterministas) o URL, con badge de proveedor, rating y barra */
@Composable
fun TvPoster(item: Item, width: Int = 150, height: Int = 222, progress: Float? = null,
             modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(9.dp)
    // The focus effects sit on the outer box, so the scale and border wrap the whole card rather
    // than just the image area.
    Box(modifier = modifier.width(width.dp).tvClickable(shape = shape, onClick = onClick)) {
        Box(
            Modifier.width(width.dp).height(height.dp).clip(shape).background(posterColor(item.id)),
            contentAlignment = Alignment.Center
        ) {
            if (!item.poster.isNullOrBlank()) {
                AsyncImage(
                    model = item.poster, contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                )
            } else {
                Icon(Icons.Filled.Movie, null, modifier = Modifier.size(30.dp),
                    tint = Color.White.copy(alpha = 0.22f))
            }
            // Badge del proveedor
            item.provider?.takeIf { it.isNotBlank() }?.let {
                Text(it.uppercase(ES), color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.TopStart).padding(6.dp)
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp))
            }
            // Título + rating
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.62f)).padding(horizontal = 7.dp, vertical = 5.dp)
            ) {
                // A null title shows a dash, and long titles are cut to one line.
                Text(item.title ?: "—", color = Color.White, fontSize = 12.sp, maxLines = 1)
                item.rating?.let { Text("IMDb " + formatRating(it), color = Star, fontSize = 10.sp) }
            }
            // Barra de progreso (Continuar viendo)
            if (progress != null) {
                // Declared after the caption, so the bar is drawn over the caption's bottom edge.
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp)
                    .background(Color.White.copy(alpha = 0.25f))) {
                    // Clamping keeps the fill in range: 1.4 fills the whole bar and -0.2 leaves it
                    // empty.
                    Box(Modifier.fillMaxHeight().fillMaxWidth(progress.coerceIn(0f, 1f)).background(raidRed))
                }
            }
        }
    }
}

/**
 * Scores above 10 are treated as a 0–100 scale and divided by 10, then rounded to one decimal: 87
 * gives 8.7 → "8.7", 7.25 gives round(72.5) = 73 → "7.3", and 8 gives "8.0"; exactly 10.0 stays as
 * it is.
 */
fun formatRating(r: Double): String {
    val v = if (r > 10.0) r / 10.0 else r
    return (Math.round(v * 10) / 10.0).toString()
}

/** Loading centrado del sistema de diseño */
@Composable
fun TvLoading() {
    // Covers the whole screen in the app background, so nothing from the layer below shows through
    // while loading.
    Box(Modifier.fillMaxSize().background(raidBg), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = raidRed)
    }
}

@Composable
fun TvError(msg: String) {
    // Uses the same full-screen background as the loading state and shows the message centered in
    // the muted color.
    Box(Modifier.fillMaxSize().background(raidBg), contentAlignment = Alignment.Center) {
        Text(msg, color = raidMuted, fontSize = 16.sp)
    }
}
