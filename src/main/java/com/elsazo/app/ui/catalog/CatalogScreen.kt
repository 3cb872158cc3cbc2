/*
 * Shows one catalog section on the phone as a scrolling list: a header with a refresh button, then
 * one poster shelf per row of the CatalogViewModel. The ViewModel is keyed by kind and section. On
 * entry the screen asks it to refresh, and AutoRefresh calls load again. The first match among
 * loading, error, empty and content decides what is drawn. A poster tap goes to onItemClick, and a
 * shelf's "more" action passes its whole row to onRowEndClick.
 */
package com.elsazo.app.ui.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elsazo.app.data.ContentKind
import com.elsazo.app.data.api.Item
import com.elsazo.app.data.api.Row
import com.elsazo.app.ui.AutoRefresh
import com.elsazo.app.ui.common.ErrorState
import com.elsazo.app.ui.common.Loading
import com.elsazo.app.ui.common.PosterShelf
import com.elsazo.app.ui.components.RefreshButton

/**
 * Catálogo del teléfono: una estantería por fila (grupo o proveedor) de la sección; "Ver todo"
 * abre la fila completa.
 */
@Composable
fun CatalogScreen(
    kind: ContentKind,
    onItemClick: (Item) -> Unit,
    onRowEndClick: (Row) -> Unit,
    sectionSlug: String? = null,
) {
    // One ViewModel per kind and section, so a section never shows another one's rows.
    val vm: CatalogViewModel = viewModel(key = "catalog_${kind}_$sectionSlug") { CatalogViewModel(kind, sectionSlug) }
    LaunchedEffect(Unit) { vm.refreshOnOpen() }   // al entrar, datos frescos sin spinner
    AutoRefresh { vm.load() }
    when {
        // Order matters here. While loading, a spinner hides any old error. An error is checked
        // before emptiness, so a failed load with no rows offers a retry instead of "Sin
        // contenido".
        vm.loading -> Loading()
        vm.error != null -> ErrorState(vm.error!!) { vm.load() }
        // The empty state gets no retry action, unlike the error state above.
        vm.rows.isEmpty() -> ErrorState("Sin contenido todavía.")
        else -> LazyColumn(Modifier.fillMaxSize()) {
            item {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween) {
                    // Any kind other than SERIES is titled "Películas".
                    Text(if (kind == ContentKind.SERIES) "Series" else "Películas",
                        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // The refreshing flag drives the button's state, and a tap calls forceRefresh
                    // instead of load.
                    RefreshButton(vm.refreshing, { vm.forceRefresh() })
                }
            }
            items(vm.rows) { row ->
                PosterShelf(row.rowName, row.items, onMore = { onRowEndClick(row) }, count = row.count, onItem = onItemClick)
            }
        }
    }
}
