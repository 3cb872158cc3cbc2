/*
 * Shared Compose pieces for list screens: a centered spinner, a centered error message with an
 * optional retry button, and poster cards laid out in horizontal shelves. PosterShelf drives the
 * poster path. It returns early on an empty list. Otherwise it draws a ShelfHeader and then a
 * LazyRow whose cells are PosterCard, and each card passes its own Item back to the caller's
 * onItem. Colors come from the theme constants, and poster images load asynchronously through
 * Coil.
 */
package com.elsazo.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.elsazo.app.data.api.Item
import com.elsazo.app.ui.theme.RaidMuted
import com.elsazo.app.ui.theme.RaidRed
import com.elsazo.app.ui.theme.RaidSurface
import com.elsazo.app.ui.tv.Star

@Composable
fun Loading(modifier: Modifier = Modifier) = Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    CircularProgressIndicator(color = RaidRed)
}

@Composable
fun ErrorState(message: String, onRetry: (() -> Unit)? = null) = Column(
    Modifier.fillMaxSize().padding(24.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Center
) {
    Text(message, color = RaidMuted)
    // The spacer and retry button appear only when a callback is given; with null, only the
    // message shows.
    if (onRetry != null) { Spacer(Modifier.height(12.dp)); Button(onClick = onRetry) { Text("Reintentar") } }
}

/** Tarjeta poster compacta. */
@Composable
fun PosterCard(item: Item, width: Int = 116, onClick: () -> Unit) {
    Column(Modifier.width(width.dp).clickable(onClick = onClick)) {
        // Height is width times 1.45, so the default 116 gives about 168.2 dp. The surface color
        // stays visible whenever no image is drawn.
        Box(Modifier.width(width.dp).height((width * 1.45).dp).clip(RoundedCornerShape(10.dp)).background(RaidSurface)) {
            val img = item.poster
            // A null or blank poster URL skips AsyncImage entirely, leaving the plain surface box.
            if (!img.isNullOrBlank()) {
                AsyncImage(model = img, contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            val src = item.provider
            if (!src.isNullOrBlank()) {
                // Later Box children draw above earlier ones, so this provider badge sits over the
                // image's top-left corner. Padding before the background is the outer margin, and
                // padding after it is the inner spacing.
                Text(src.uppercase(), Modifier.align(Alignment.TopStart).padding(6.dp)
                    .background(Color(0xCC000000), RoundedCornerShape(4.dp))
                    .padding(horizontal = 5.dp, vertical = 1.dp), color = Color.White, fontSize = 9.sp)
            }
        }
        Spacer(Modifier.height(5.dp))
        // A missing title falls back to a dash, and a long title is cut to one ellipsized line.
        Text(item.title ?: "—", color = Color.White, fontSize = 12.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        Row(verticalAlignment = Alignment.CenterVertically) {
            item.year?.let { Text("$it", color = RaidMuted, fontSize = 11.sp) }
            item.rating?.let {
                // The dot separator appears only when both year and rating exist.
                if (item.year != null) Text(" · ", color = RaidMuted, fontSize = 11.sp)
                // Rounds to one decimal using the default locale, so 7.46 becomes "7.5", or "7,5"
                // under a comma-decimal locale.
                Text("★ ${"%.1f".format(it)}", color = Star, fontSize = 11.sp)
            }
        }
    }
}

@Composable
fun ShelfHeader(title: String, onMore: (() -> Unit)? = null, count: Int? = null) = Row(
    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The count is hidden when it is null, zero or negative.
        if (count != null && count > 0) {
            Spacer(Modifier.width(8.dp))
            Text("$count", color = RaidMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    // The link is shown only with a callback, and SpaceBetween pushes it to the far right.
    if (onMore != null) Text("Ver todo", color = RaidRed, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onMore))
}

/**
 * Estantería horizontal de posters con cabecera. Reutiliza PosterCard;
 * no muestra nada si la lista está vacía.
 */
@Composable
fun PosterShelf(title: String, items: List<Item>, onMore: (() -> Unit)? = null,
                count: Int? = null, onItem: (Item) -> Unit) {
    // An empty list renders nothing, not even the header or the bottom spacer.
    if (items.isEmpty()) return
    ShelfHeader(title, onMore, count)
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp)) {
        // No keys are given, so cells are tracked by position. Each lambda captures its own item,
        // so a click reports that item rather than an index.
        items(items.size) { i -> val item = items[i]; PosterCard(item) { onItem(item) } }
    }
    Spacer(Modifier.height(14.dp))
}
