/*
 * Gives TV users a PIN-guarded adult section. The gate skips itself when the loaded branding
 * config says no PIN. Otherwise it sends the digits typed into AdultsGateViewModel.pin to
 * vm.verify, which gets onUnlock. Once inside, a row of tab chips picks what fills the space
 * below. Three tabs show server grids, each backed by its own AdultsListViewModel keyed by content
 * type. The search tab builds a URL from the branding template and shows WebScreen in place of the
 * tab until it is closed.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.Item
import com.elsazo.app.ui.AutoRefresh
import com.elsazo.app.ui.theme.RaidBg
import com.elsazo.app.ui.theme.RaidMuted
import com.elsazo.app.ui.theme.RaidRed
import com.elsazo.app.ui.theme.RaidSurface
import com.elsazo.app.ui.theme.RaidSurface2
import com.elsazo.app.ui.web.WebScreen
import java.net.URLEncoder
import kotlinx.coroutines.delay

/**
 * Bloqueo +18 de la sección Adultos. Si la configuración no requiere PIN se abre
 * directamente; si sí, pide el PIN parental antes de dejar entrar.
 */
@Composable
fun TvAdultsGate(onUnlock: () -> Unit, vm: AdultsGateViewModel = viewModel()) {
    val branding = ServiceLocator.branding
    // The effect is keyed on branding.loaded, so it runs again once loading finishes. It unlocks
    // only when the config is loaded and hasPin is exactly false. A null config or a null hasPin
    // compares unequal to false, so the PIN form stays up.
    LaunchedEffect(branding.loaded) {
        if (branding.loaded && branding.config?.hasPin == false) onUnlock()
    }
    val fieldFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // The short delay gives the field time to attach its requester. runCatching absorbs the
        // exception requestFocus throws if it still is not attached, so focus is simply skipped.
        delay(160)
        runCatching { fieldFocus.requestFocus() }
    }

    Box(
        Modifier.fillMaxSize().background(RaidBg),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .widthIn(max = 360.dp)
                .background(RaidSurface, RoundedCornerShape(16.dp))
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Filled.Lock, null, tint = RaidRed, modifier = Modifier.size(40.dp))
            Spacer(Modifier.height(14.dp))
            Text(
                "Contenido +18",
                color = Color.White,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Ingresa el PIN parental para continuar",
                color = RaidMuted,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
            Spacer(Modifier.height(20.dp))

            OutlinedTextField(
                value = vm.pin,
                onValueChange = { vm.pin = it.filter(Char::isDigit).take(8) },
                modifier = Modifier.fillMaxWidth().focusRequester(fieldFocus),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = RaidBg,
                    unfocusedContainerColor = RaidBg,
                    cursorColor = RaidRed,
                    focusedBorderColor = RaidRed,
                    unfocusedBorderColor = Color.White.copy(alpha = 0.18f),
                ),
            )
            // The error line and its spacer are composed only while vm.error is non-null, so
            // clearing the error collapses the gap.
            vm.error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = RaidRed, fontSize = 13.sp)
            }
            Spacer(Modifier.height(18.dp))
            val btn = RoundedCornerShape(10.dp)
            // This box acts as the submit button. It turns muted and shows a spinner while
            // vm.checking is true.
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(if (vm.checking) RaidMuted else RaidRed, btn)
                    .tvClickable(btn) { if (!vm.checking) vm.verify(onUnlock) }
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (vm.checking) {
                    CircularProgressIndicator(
                        Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        "Entrar",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/**
 * Declaration order sets both the chip order and index 0 in the row. LIVE therefore gets the
 * initial focus and is the default tab.
 */
private enum class AdultTab(val label: String) {
    LIVE("En vivo"), SERIES("Series"), MOVIES("Películas"), SEARCH("Búsqueda"),
}

/** Sección Adultos: el contenido del servidor en pestañas + búsqueda en un tab más. */
@Composable
fun TvAdultsScreen(onItem: (Item) -> Unit, onPlayLive: (Int) -> Unit) {
    // The selection is plain remembered state. It returns to LIVE whenever this screen leaves
    // composition and comes back.
    var tab by remember { mutableStateOf(AdultTab.LIVE) }
    val firstTab = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        delay(150)
        runCatching { firstTab.requestFocus() }
    }

    Column(
        Modifier.fillMaxSize().background(RaidBg).padding(horizontal = 46.dp, vertical = 28.dp),
    ) {
        TvTopBar("Adultos +18")
        Row(
            Modifier.padding(bottom = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            AdultTab.values().forEachIndexed { i, t ->
                val sel = t == tab
                val sh = RoundedCornerShape(18.dp)
                Box(
                    Modifier
                        .clip(sh)
                        .background(if (sel) RaidRed else RaidSurface2)
                        .then(if (i == 0) Modifier.focusRequester(firstTab) else Modifier)
                        .tvClickable(sh) { tab = t }
                        .padding(horizontal = 18.dp, vertical = 9.dp),
                ) {
                    Text(
                        t.label,
                        color = if (sel) Color.White else Color(0xFF8B9794),
                        fontSize = 14.sp,
                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                // The type strings go to the list view model. Live entries pass only their id to
                // onPlayLive, while series and movies pass the whole Item to onItem.
                AdultTab.LIVE -> AdultsGrid("live") { onPlayLive(it.id) }
                AdultTab.SERIES -> AdultsGrid("series") { onItem(it) }
                AdultTab.MOVIES -> AdultsGrid("vod") { onItem(it) }
                // URL ausente → prompt amable; presente → motor de búsqueda DENTRO de la app.
                AdultTab.SEARCH -> AdultsSearch()
            }
        }
    }
}

@Composable
private fun AdultsGrid(type: String, onClick: (Item) -> Unit) {
    // The key includes the type, so each tab gets its own view model instance and switching tabs
    // reuses an existing list instead of mixing them. The initializer runs only when no instance
    // exists yet for that key.
    val vm: AdultsListViewModel = viewModel(
        key = "adults_$type",
        initializer = { AdultsListViewModel(type) },
    )
    // Loading is handed to AutoRefresh, which decides when vm.load runs.
    AutoRefresh { vm.load() }
    when {
        vm.loading -> TvLoading()
        vm.error != null -> TvError(vm.error!!)
        vm.items.isEmpty() -> TvError("Sin contenido +18 aquí todavía.")
        else -> LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            items(vm.items) { item -> AdultsItemContent(item, onClick) }
        }
    }
}

/** Carátula de un elemento de la cuadrícula; el click lo entrega entero. */
@Composable
private fun AdultsItemContent(item: Item, onClick: (Item) -> Unit) {
    TvPoster(item) { onClick(item) }
}

/**
 * Buscador de adultos: un campo + "Buscar" que abre DENTRO de la app el sitio configurado
 * en el panel, sustituyendo `{q}` de la plantilla por el término codificado.
 */
@Composable
private fun AdultsSearch() {
    // A null template means search is not configured in the panel. It is read on every
    // composition, so a later branding change shows up.
    val template = ServiceLocator.branding.adultSearchUrl
    var query by remember { mutableStateOf("") }
    var openUrl by remember { mutableStateOf<String?>(null) }
    val fieldFocus = remember { FocusRequester() }

    // Navegador a pantalla completa en lugar del tab.
    openUrl?.let { url ->
        WebScreen(url = url, titleHeader = "Búsqueda") { openUrl = null }
        // Returning here drops the form, and with it the focus effect below. When the form comes
        // back, the effect runs again and refocuses the field.
        return
    }

    if (template == null) {
        TvError("Configura la URL de búsqueda de adultos en el panel (Apariencia).")
        return
    }
    // The effect sits after both early returns, so focus is requested only when the text field is
    // actually composed.
    LaunchedEffect(Unit) {
        delay(150)
        runCatching { fieldFocus.requestFocus() }
    }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(0.6f).focusRequester(fieldFocus),
            placeholder = { Text("Buscar…", color = RaidMuted) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                adultsSearchGo(template, query) { openUrl = it }
            }),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedContainerColor = RaidBg,
                unfocusedContainerColor = RaidBg,
                cursorColor = RaidRed,
                focusedBorderColor = RaidRed,
                unfocusedBorderColor = Color.White.copy(alpha = 0.18f),
            ),
        )
        Spacer(Modifier.height(14.dp))
        val btn = RoundedCornerShape(11.dp)
        Box(
            Modifier
                .clip(btn)
                .background(RaidRed)
                .tvClickable(btn) { adultsSearchGo(template, query) { openUrl = it } }
                .padding(horizontal = 26.dp, vertical = 13.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                "Buscar",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "La búsqueda se abre dentro de la app, en el sitio configurado en el panel.",
            color = RaidMuted,
            fontSize = 12.sp,
        )
    }
}

/**
 * Blank input is ignored and onOpen is not called. Otherwise the trimmed query is form-encoded as
 * UTF-8, so spaces become '+', and every "{q}" in the template is replaced. For example, " red car
 * " with a template ending "?q={q}" yields "?q=red+car". A template without "{q}" is opened
 * unchanged.
 */
private fun adultsSearchGo(template: String, query: String, onOpen: (String) -> Unit) {
    val q = query.trim()
    if (q.isEmpty()) return
    val enc = URLEncoder.encode(q, "UTF-8")
    onOpen(template.replace("{q}", enc))
}
