/*
 * Renders the kids' section for TV from a KidsViewModel, showing exactly one of four states:
 * loading, error, empty or content. The content is a vertical list of shelves, and each shelf is a
 * horizontal row of square tiles. Each row's index is passed from the screen into its shelf so
 * tile colors can be offset per shelf. Selecting a tile hands its Item back through onItem, which
 * passes unchanged from the screen to every tile.
 */
package com.elsazo.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mood
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.elsazo.app.data.api.Item
import com.elsazo.app.data.api.Row
import com.elsazo.app.ui.AutoRefresh
import com.elsazo.app.ui.kids.KidsViewModel
import com.elsazo.app.ui.theme.raidBg

// Tile background palette, cycled across shelves and items
private val KID_COLORS = listOf(
    Color(0xFFE8602C), Color(0xFF2C9EE8), Color(0xFFE82C9E), Color(0xFF2CE86A),
    Color(0xFFE8C12C), Color(0xFF9E2CE8), Color(0xFF2CE8C1), Color(0xFFE84C4C),
    Color(0xFF5A7AE8), Color(0xFFE8A02C), Color(0xFF2CE85A), Color(0xFFE82C5A),
)

@Composable
fun TvKidsScreen(onItem: (Item) -> Unit, vm: KidsViewModel = viewModel()) {
    AutoRefresh { vm.load() }
    Box(Modifier.fillMaxSize().background(raidBg)) {
        // Order matters here. Loading wins over a stale error or stale rows, and the error is
        // checked before emptiness, so a failed load with no rows reports the error rather than
        // the empty message.
        when {
            vm.loading -> TvLoading()
            vm.error != null -> TvError(vm.error!!)
            vm.rows.isEmpty() -> TvError("Sin contenido infantil todavía.")
            else -> Column(Modifier.fillMaxSize().padding(horizontal = 46.dp, vertical = 30.dp)) {
                TvTopBar("Niños")
                LazyColumn(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                    // ri is the shelf's position in vm.rows and is used only for the color offset
                    // in KidShelf.
                    itemsIndexed(vm.rows) { ri, row ->
                        KidShelf(ri, row, onItem)
                    }
                }
            }
        }
    }
}

@Composable
internal fun KidShelf(rowIndex: Int, row: Row, onItem: (Item) -> Unit) {
    Column {
        Text(row.rowName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 2.dp, bottom = 8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            itemsIndexed(row.items) { i, item ->
                val color = KID_COLORS[(rowIndex * 3 + i) % KID_COLORS.size]
                KidTile(item, color, onItem)
            }
        }
    }
}

@Composable
private fun KidTile(item: Item, color: Color, onItem: (Item) -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    Column(Modifier.width(160.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Clipping before background keeps the color inside the rounded corners, and tvClickable
        // receives the same shape.
        Box(
            Modifier
                .size(160.dp)
                .clip(shape)
                .background(color)
                .tvClickable(shape = shape) { onItem(item) },
            contentAlignment = Alignment.Center,
        ) {
            // A null or blank poster falls back to a smile icon on the colored tile; otherwise the
            // cropped image fills the tile and covers the color.
            if (!item.poster.isNullOrBlank()) {
                AsyncImage(item.poster, item.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Filled.Mood, null, tint = Color.White.copy(.9f), modifier = Modifier.size(46.dp))
            }
        }
        // A missing title shows a dash, and the single-line limit keeps the text within the 160 dp
        // column width.
        Text(item.title ?: "—", color = Color.White, fontSize = 13.sp, maxLines = 1,
            modifier = Modifier.padding(top = 8.dp))
    }
}
