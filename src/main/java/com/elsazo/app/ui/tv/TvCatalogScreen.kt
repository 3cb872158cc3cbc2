package com.elsazo.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.ContentKind
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.api.CatalogResponse
import com.elsazo.app.data.api.Item
import com.elsazo.app.data.api.Row
import com.elsazo.app.ui.theme.RaidMuted
import com.elsazo.app.ui.theme.RaidTextSecondary
import com.elsazo.app.ui.theme.raidBg

/**
 * As a data class, equality compares all four fields, including a null group.
 */
private data class CatEntry(val name: String, val count: Int, val group: String?, val isAll: Boolean)

/**
 * Catálogo en TV: a la izquierda los grupos de la sección (con "Todos" arriba), a la derecha las
 * carátulas del grupo elegido. La cuadrícula de un grupo muestra su primera página y termina en
 * "Ver todo", que abre el grupo completo por páginas.
 */
@Composable
fun TvCatalogScreen(
    kind: ContentKind,
    onItemClick: (Item) -> Unit,
    onRowEndClick: (Row) -> Unit,
    onSearchClick: () -> Unit,
    sectionSlug: String? = null,
) {
    /**
     * Until the first call returns, groups is null and the loading view shows; a change of kind or
     * sectionSlug relaunches the call.
     */
    val groups by produceState<Outcome<CatalogResponse>?>(null, kind, sectionSlug) {
        value = ServiceLocator.repository.catalogGroups(kind, sectionSlug)
    }
    Column(Modifier.fillMaxSize().background(raidBg).padding(horizontal = 46.dp, vertical = 26.dp)) {
        // Only SERIES gets the "Series" title; every other kind is titled "Películas".
        TvTopBar(if (kind == ContentKind.SERIES) "Series" else "Películas") {
            val shape = RoundedCornerShape(9.dp)
            Row(Modifier.tvClickable(shape, onClick = onSearchClick).padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Search, null, tint = Color.White)
                Text("Buscar", color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp))
            }
        }
        // The null branch doubles as the loading state, so a null Outcome is never treated as an
        // error.
        when (val g = groups) {
            null -> TvLoading()
            is Outcome.Err -> TvError(g.message ?: "No se pudo cargar el catálogo.")
            is Outcome.Ok -> {
                val list = g.data.groups.orEmpty()
                // "Todos" lists the whole catalog (the grid has no section filter), so a section
                // shows only its own groups.
                val all = if (sectionSlug == null) listOf(CatEntry("Todos", list.sumOf { it.count }, null, true))
                    else emptyList()
                val entries = all + list.map { CatEntry(it.name, it.count, it.name, false) }
                if (entries.isEmpty()) TvError("Sin contenido todavía.")
                else CatalogBody(kind, entries, onItemClick, onRowEndClick)
            }
        }
    }
}

@Composable
private fun CatalogBody(
    kind: ContentKind,
    entries: List<CatEntry>,
    onItemClick: (Item) -> Unit,
    onRowEndClick: (Row) -> Unit,
) {
    // Only the index is saved, not the entry, so after a reload it may point at a different group.
    var selected by rememberSaveable { mutableStateOf(0) }
    // A reload with fewer groups can leave selected past the end; it then falls back to the first.
    val e = entries.getOrElse(selected) { entries.first() }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        LazyColumn(Modifier.width(230.dp).fillMaxHeight()
            .background(Color(0xFF050807), RoundedCornerShape(14.dp)).padding(12.dp)) {
            itemsIndexed(entries) { i, c ->
                val active = c == e
                val shape = RoundedCornerShape(8.dp)
                Row(Modifier.fillMaxWidth()
                    .background(if (active) Color.White.copy(alpha = 0.10f) else Color.Transparent, shape)
                    .tvClickable(shape) { selected = i }
                    .padding(horizontal = 14.dp, vertical = 12.dp)) {
                    Text(c.name, Modifier.weight(1f), color = if (active) Color.White else RaidTextSecondary,
                        fontSize = 15.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium)
                    Text("${c.count}", color = RaidMuted, fontSize = 13.sp)
                }
            }
        }
        // One GridViewModel per entry: "Todos" asks for everything at once, a group for its first
        // page.
        val vm: GridViewModel = viewModel(key = "catalog_grid_${kind}_${e.group}_${e.isAll}") {
            GridViewModel(kind, null, e.group, e.isAll)
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            when {
                // Loading is checked before error and error before emptiness, so an empty list
                // shows "Sin resultados." only after a load ends without error.
                vm.loading -> TvLoading()
                vm.error != null -> TvError(vm.error!!)
                vm.items.isEmpty() -> TvError("Sin resultados.")
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(150.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Grid keys must be unique, and type plus id keeps equal ids of different
                    // types apart.
                    items(vm.items, key = { "${it.type}_${it.id}" }) { item ->
                        TvPoster(item) { onItemClick(item) }
                    }
                    if (!e.isAll) item(span = { GridItemSpan(maxLineSpan) }) {
                        Text("Ver todo", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(vertical = 6.dp).tvClickable(RoundedCornerShape(9.dp)) {
                                // The Row handed on has kind "group" and carries the entry's
                                // group, name and count, so the caller can open the full group.
                                onRowEndClick(Row(kind = "group", group = e.group, name = e.name, count = e.count))
                            }.padding(horizontal = 16.dp, vertical = 10.dp))
                    }
                }
            }
        }
    }
}
