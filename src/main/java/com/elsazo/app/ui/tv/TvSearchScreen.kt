/*
 * Builds the TV search screen from a query field and a result area whose content depends on the
 * state held in SearchViewModel. Each keystroke goes to the view model, and the screen reads
 * query, loading, items, requestable and searched back to pick one of five displays. Catalogue
 * hits are split by their type string into live, movie and series groups, each with a full-width
 * header and a grid of posters. When a finished search has no catalogue hits but does have
 * requestable titles, those are shown with a request badge instead. Both kinds of card pass the
 * tapped item to onItem.
 */
package com.elsazo.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.elsazo.app.data.api.Item
import com.elsazo.app.ui.theme.raidBg
import com.elsazo.app.ui.theme.raidMuted
import com.elsazo.app.ui.theme.raidRed
import com.elsazo.app.ui.theme.raidSurface
import kotlinx.coroutines.delay

/**
 * TV search screen: a title bar, a query field that takes focus on entry,
 * and the results grouped by type ("live"/"vod"/"series"). When nothing in
 * the catalogue matches, titles that can be requested are shown instead.
 * The view model is keyed by [type] ("all" when null).
 */
@Composable
fun TvSearchScreen(
    onItem: (Item) -> Unit,
    type: String? = null,
    title: String = "Buscar",
    placeholder: String = "Películas y series…",
    vm: SearchViewModel = viewModel(
        key = "search_${type ?: "all"}",
        factory = viewModelFactory { initializer { SearchViewModel(type) } },
    ),
) {
    // Remembered so the same requester stays attached to the text field across recompositions.
    val fieldFocus = remember { FocusRequester() }
    // Keyed on Unit, so this runs once each time the screen enters composition. The short delay
    // gives the field time to attach its requester first, and runCatching stops a failed
    // requestFocus from crashing the screen.
    LaunchedEffect(Unit) {
        delay(150)
        runCatching { fieldFocus.requestFocus() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(raidBg)
            .padding(horizontal = 46.dp, vertical = 30.dp),
    ) {
        TvTopBar(title)

        // The field shows vm.query and sends every edit to vm.onQuery, so the text lives in the
        // view model and not in local state.
        OutlinedTextField(
            value = vm.query,
            onValueChange = vm::onQuery,
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .focusRequester(fieldFocus),
            placeholder = { Text(placeholder, color = raidMuted) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedContainerColor = raidSurface,
                unfocusedContainerColor = raidSurface,
                cursorColor = raidRed,
                focusedBorderColor = raidRed,
                unfocusedBorderColor = Color.White.copy(alpha = 0.18f),
            ),
        )
        Spacer(Modifier.height(20.dp))

        // weight(1f) gives this box whatever height is left below the field, so the grids scroll
        // inside it instead of growing the column.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Branch order matters: while loading is true the spinner replaces any earlier
            // results, and catalogue items take priority over requestable titles.
            when {
                vm.loading -> Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 40.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = raidRed) }

                // The three filters keep only the types "live", "vod" and "series", so an item
                // with any other type string is not placed in the grid.
                vm.items.isNotEmpty() -> {
                    // Agrupar los resultados por tipo.
                    val live = vm.items.filter { it.type == "live" }
                    val movies = vm.items.filter { it.type == "vod" }
                    val series = vm.items.filter { it.type == "series" }
                    // Adaptive(150.dp) fits as many columns of at least 150 dp as the width
                    // allows, for example 7 on a width of 1100 dp.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(150.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        if (live.isNotEmpty()) {
                            // Spanning maxLineSpan puts the header alone on a full row, so each
                            // group's cards start on a new row. The count is the size of that
                            // group only.
                            item(span = { GridItemSpan(maxLineSpan) }) { ResultHeader("En vivo", live.size) }
                            items(live) { item -> ItemCard(item, onItem) }
                        }
                        if (movies.isNotEmpty()) {
                            item(span = { GridItemSpan(maxLineSpan) }) { ResultHeader("Películas", movies.size) }
                            items(movies) { item -> ItemCard(item, onItem) }
                        }
                        if (series.isNotEmpty()) {
                            item(span = { GridItemSpan(maxLineSpan) }) { ResultHeader("Series", series.size) }
                            items(series) { item -> ItemCard(item, onItem) }
                        }
                    }
                }
                // Reached only when items is empty, and requestable titles are listed only after a
                // search has finished.
                vm.searched && vm.requestable.isNotEmpty() -> Column(Modifier.fillMaxSize()) {
                    Text(
                        "No está en tu catálogo todavía. Estos títulos puedes solicitarlos:",
                        color = raidMuted,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(bottom = 14.dp),
                    )
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(150.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Requestable titles use the same onItem callback as catalogue hits, so
                        // the caller receives both kinds of item.
                        items(vm.requestable) { item -> RequestCard(item, onItem) }
                    }
                }
                // Shows the trimmed query, so padding spaces typed into the field do not appear
                // inside the quotes.
                vm.searched -> Text(
                    "Sin resultados para “${vm.query.trim()}”.",
                    color = raidMuted,
                    fontSize = 15.sp,
                    modifier = Modifier.padding(top = 40.dp),
                )
                else -> Text(
                    "Escribe al menos 2 letras para buscar.",
                    color = raidMuted,
                    fontSize = 15.sp,
                    modifier = Modifier.padding(top = 40.dp),
                )
            }
        }
    }
}

/**
 * Draws one group header: a bold white label followed by the group's count in the muted colour.
 */
@Composable
private fun ResultHeader(text: String, count: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Text(count.toString(), color = raidMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Resultado del catálogo: carátula con título; OK lo abre. */
@Composable
private fun ItemCard(item: Item, onItem: (Item) -> Unit) {
    // The poster's click lambda passes this card's own item to onItem.
    TvPoster(item) { onItem(item) }
}

/** Título que se puede solicitar: carátula con la marca "SOLICITAR"; OK abre su detalle. */
@Composable
private fun RequestCard(item: Item, onItem: (Item) -> Unit) {
    // Box stacks its children, so the badge drawn after the poster sits on top of its top-end
    // corner.
    Box {
        TvPoster(item) { onItem(item) }
        // The padding before background moves the badge 6 dp in from the corner, and the padding
        // after it adds space inside the red pill around the text.
        Text(
            "SOLICITAR",
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .background(raidRed, RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}
