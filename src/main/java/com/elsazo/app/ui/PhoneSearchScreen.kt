package com.elsazo.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elsazo.app.data.api.Item
import com.elsazo.app.ui.common.Loading
import com.elsazo.app.ui.common.PosterShelf
import com.elsazo.app.ui.theme.RaidMuted
import com.elsazo.app.ui.tv.SearchViewModel

/**
 * Búsqueda del teléfono: el mismo [SearchViewModel] que en TV, con los resultados en
 * estanterías por tipo y, si el catálogo no tiene nada, los títulos que se pueden solicitar.
 */
@Composable
fun PhoneSearchScreen(
    onItem: (Item) -> Unit,
    onBack: () -> Unit,
    type: String? = null,
    title: String = "Buscar",
    placeholder: String = "Películas y series…",
    vm: SearchViewModel = viewModel(key = "phone_search_${type ?: "all"}") { SearchViewModel(type) },
) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
            }
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        OutlinedTextField(
            value = vm.query,
            onValueChange = vm::onQuery,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = { Text(placeholder, color = RaidMuted) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
        )
        // Same order as on TV: loading, catalogue hits, requestable titles, nothing found, waiting.
        when {
            vm.loading -> Loading()
            vm.items.isNotEmpty() -> LazyColumn(Modifier.fillMaxSize().padding(top = 12.dp)) {
                item { Shelf("En vivo", vm.items.filter { it.type == "live" }, onItem) }
                item { Shelf("Películas", vm.items.filter { it.type == "vod" }, onItem) }
                item { Shelf("Series", vm.items.filter { it.type == "series" }, onItem) }
            }
            vm.searched && vm.requestable.isNotEmpty() -> Column(Modifier.padding(top = 12.dp)) {
                Hint("No está en tu catálogo todavía. Estos títulos puedes solicitarlos:")
                PosterShelf("Para solicitar", vm.requestable, onItem = onItem)
            }
            vm.searched -> Hint("Sin resultados para “${vm.query.trim()}”.")
            else -> Hint("Escribe al menos 2 letras para buscar.")
        }
    }
}

/** Estantería de un grupo con su número de resultados (vacía, no ocupa sitio). */
@Composable
private fun Shelf(title: String, items: List<Item>, onItem: (Item) -> Unit) =
    PosterShelf(title, items, count = items.size, onItem = onItem)

@Composable
private fun Hint(text: String) = Text(text, color = RaidMuted, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
