/*
 * Defines the phone Home menu's tile data and the card that draws it. HomeTile wraps a Section. It
 * uses the section's slug as its id and its name as its label. Its icon key is "web" for every
 * web-type section and the slug for any other. MenuTile draws a fixed-ratio rounded card with the
 * remote image when one is given, otherwise the vector icon in iconColor. Under it come the label
 * and a short accent bar, and the card is tagged with tileId for tests.
 */
package com.elsazo.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.elsazo.app.data.api.Section
import com.elsazo.app.ui.theme.raidSurface

/** Tile del menú de Inicio del teléfono: una sección con su ícono (o "web" para los enlaces). */
data class HomeTile(val section: Section, val image: String? = null) {
    val id: String get() = section.slug
    val label: String get() = section.name
    /**
     * A section of type "web" with slug "news" gives "web". Any other type with slug "movies"
     * gives "movies".
     */
    val iconSlug: String get() = if (section.type == "web") "web" else section.slug
}

/** Tarjeta del menú de Inicio: imagen si la hay, si no el ícono con el color de branding. */
@Composable
fun MenuTile(
    label: String,
    icon: ImageVector,
    accent: Color,
    tileId: String,
    imageUrl: String?,
    onClick: () -> Unit,
    iconColor: Color,
) {
    val shape = RoundedCornerShape(14.dp)
    // clip comes before background and clickable, so both the fill and the click feedback follow
    // the rounded shape. The padding comes after clickable, so the padded edge is clickable too.
    Column(
        modifier = Modifier.fillMaxWidth().aspectRatio(1.3f).clip(shape).background(raidSurface)
            .testTag(tileId).clickable(onClick = onClick).padding(12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A non-null imageUrl wins, and the icon and iconColor parameters then go unused. The
        // image is drawn at 52 dp with Fit, the icon at 44 dp.
        if (imageUrl != null) {
            AsyncImage(model = imageUrl, contentDescription = null, contentScale = ContentScale.Fit,
                modifier = Modifier.size(52.dp))
        } else {
            Icon(icon, contentDescription = null, tint = iconColor, modifier = Modifier.size(44.dp))
        }
        // Labels longer than two lines are cut off.
        Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, maxLines = 2, modifier = Modifier.padding(top = 8.dp))
        // A 24 by 3 dp bar in the accent colour under the label.
        Box(Modifier.padding(top = 6.dp).size(24.dp, 3.dp).background(accent))
    }
}
