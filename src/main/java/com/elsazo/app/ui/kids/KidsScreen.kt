/*
 * Shows the phone Kids section as a list titled "Niños" with one poster shelf per row of
 * KidsViewModel. AutoRefresh calls load. The first match among loading, error, empty and content
 * decides what is drawn, in the same order as the catalog screen.
 */
package com.elsazo.app.ui.kids

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elsazo.app.data.api.Item
import com.elsazo.app.ui.AutoRefresh
import com.elsazo.app.ui.common.ErrorState
import com.elsazo.app.ui.common.Loading
import com.elsazo.app.ui.common.PosterShelf

/** Niños en el teléfono: una estantería por categoría. */
@Composable
fun KidsScreen(onItemClick: (Item) -> Unit, vm: KidsViewModel = viewModel()) {
    AutoRefresh { vm.load() }
    when {
        // Loading is checked first so a spinner hides any earlier error. Errors come before
        // emptiness so a failed load offers a retry.
        vm.loading -> Loading()
        vm.error != null -> ErrorState(vm.error!!) { vm.load() }
        vm.rows.isEmpty() -> ErrorState("Sin contenido infantil todavía.")
        else -> LazyColumn(Modifier.fillMaxSize()) {
            item {
                Text("Niños", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(16.dp))
            }
            // No onMore is passed, so these shelves get no "more" action from this screen. Poster
            // taps go to onItemClick.
            items(vm.rows) { row -> PosterShelf(row.rowName, row.items, count = row.count, onItem = onItemClick) }
        }
    }
}
