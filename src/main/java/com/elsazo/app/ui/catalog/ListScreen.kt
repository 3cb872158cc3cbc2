/*
 * Shows a paged poster grid for one content kind, with optional provider and group filters, beside
 * a narrow letter rail. A ListViewModel holds all the state the screen reads: items, loading,
 * error and the chosen letter. The composable only reads that state and calls reload, loadMore and
 * chooseLetter on it. As the user scrolls, the grid watches its last visible index and asks the
 * view model for more items near the end, while a tap on a poster hands its Item to onItem.
 */
package com.elsazo.app.ui.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.elsazo.app.data.ContentKind
import com.elsazo.app.data.api.Item
import com.elsazo.app.ui.common.ErrorState
import com.elsazo.app.ui.common.Loading
import com.elsazo.app.ui.theme.RaidMuted
import com.elsazo.app.ui.theme.RaidRed

/**
 * Twenty-six capital letters followed by "#", giving the rail's 27 entries in display order.
 */
private val LETTERS = ('A'..'Z').map { it.toString() } + "#"

@Composable
fun ListScreen(kind: ContentKind, provider: String?, group: String?, onItem: (Item) -> Unit) {
    // The key joins kind, provider and group, so each filter combination gets its own
    // ListViewModel from the store owner instead of reusing the first one created; a null filter
    // appears as "null" inside the key.
    val vm: ListViewModel = viewModel(
        key = "list_${kind}_${provider}_${group}",
        initializer = { ListViewModel(kind, provider, group) },
    )
    // Cuadricula con un raile vertical de letras A-Z a la derecha.
    Row(Modifier.fillMaxSize()) {
        // weight(1f) gives the grid all the width left after the 30 dp rail.
        Column(Modifier.weight(1f)) {
            // Branch order matters: the spinner shows only while loading with no items yet, and an
            // error replaces the grid even when items are already loaded.
            when {
                vm.loading && vm.items.isEmpty() -> Loading()
                // reload is passed as the retry action for the error screen.
                vm.error != null -> ErrorState(vm.error!!, vm::reload)
                // An empty result without an error gets a message but no retry action.
                vm.items.isEmpty() -> ErrorState("Nada que mostrar.")
                else -> {
                    val grid = rememberLazyGridState()
                    // Pide la siguiente pagina cuando el usuario llega cerca del final.
                    LaunchedEffect(grid) {
                        // snapshotFlow emits only when the last visible index changes, and
                        // items.size is read at each emission; with 100 items, any index from 85
                        // up calls loadMore, and so does every later change while still in that
                        // range.
                        snapshotFlow { grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
                            .collect { last ->
                                if (last != null && last >= vm.items.size - 15) vm.loadMore()
                            }
                    }
                    // Adaptive fits as many columns of at least 120 dp as the width allows,
                    // spreading the leftover width among them.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = 120.dp),
                        state = grid,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Each cell keeps a 2:3 poster shape, with rounded corners, and is
                        // clickable across its whole area.
                        items(vm.items) { item ->
                            Box(
                                Modifier.aspectRatio(2f / 3f)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(MaterialTheme.colorScheme.surfaceVariant)
                                    .clickable { onItem(item) },
                            ) {
                                // The poster is cropped to fill the cell, and the title serves as
                                // its content description.
                                AsyncImage(
                                    item.poster,
                                    item.title,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxSize(),
                                )
                                // Titulo sobre gradiente inferior
                                Box(
                                    Modifier.fillMaxSize().background(
                                        Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f)),
                                            startY = 0f))
                                )
                                // Bottom arrangement pins the title and year to the darkest part
                                // of the gradient.
                                Column(Modifier.fillMaxSize().padding(6.dp), verticalArrangement = Arrangement.Bottom) {
                                    Text(
                                        item.title ?: "—",
                                        color = Color.White,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 2,
                                    )
                                    // The year line appears only when the item has a year.
                                    item.year?.let { Text("$it", color = RaidMuted, fontSize = 10.sp) }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Raile vertical de letras A-Z + "#" a la derecha (muy estrecho).
        Column(
            Modifier.width(30.dp).fillMaxHeight().padding(vertical = 8.dp),
        ) {
            // Tapping the highlighted letter sends null to clear the filter, while tapping any
            // other letter selects it; only the letter equal to vm.letter is drawn in red.
            LETTERS.forEach { l ->
                val on = vm.letter == l
                Text(
                    l,
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (on) RaidRed else Color.Transparent)
                        .clickable { vm.chooseLetter(if (on) null else l) }
                        .padding(vertical = 1.dp),
                    color = if (on) Color.White else RaidMuted,
                    textAlign = TextAlign.Center,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
