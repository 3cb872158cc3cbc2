/*
 * Draws the home menu from the shared branding object and the state in HomeViewModel. The screen
 * shows a header, a welcome line, then a spinner, an error, or a two-column tile grid with an
 * account-expiry footer. Tile taps either hand the tile's Section to onOpenSection or open the
 * exit confirmation. The exit confirmation is also opened by the back button. Two local flags,
 * showAvisos and showExit, control the overlays stacked on top of the content. The branding flag
 * announcementsShown makes the announcements appear once per branding object, not once per
 * composition.
 */
package com.elsazo.app.ui.home

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Theaters
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.Section
import com.elsazo.app.ui.AutoRefresh
import com.elsazo.app.ui.common.ErrorState
import com.elsazo.app.ui.common.Loading
import com.elsazo.app.ui.components.ExitConfirmOverlay
import com.elsazo.app.ui.homeMenuTiles
import com.elsazo.app.ui.theme.raidBg
import com.elsazo.app.ui.theme.raidDanger
import com.elsazo.app.ui.theme.raidMuted
import com.elsazo.app.ui.tv.AvisosDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Mapeo sección→ícono, usado por el menú de Inicio.
fun iconFor(slug: String): ImageVector = when (slug) {
    "multiview" -> Icons.Default.GridView
    "tv_live" -> Icons.Default.LiveTv
    "live_usa" -> Icons.Default.Public
    "movies" -> Icons.Default.Movie
    "series" -> Icons.Default.Theaters
    "events" -> Icons.Default.SportsSoccer
    "adults" -> Icons.Default.Lock
    "kids" -> Icons.Default.ChildCare
    "search" -> Icons.Default.Search
    "favs" -> Icons.Default.Star
    "continue" -> Icons.Default.PlayCircle
    "downloads" -> Icons.Default.Download
    "exit" -> Icons.Default.Logout
    "web" -> Icons.Default.Language
    "settings" -> Icons.Default.Settings
    else -> Icons.Default.GridView
}

/**
 * Navigation is left to the caller: sections go out through onOpenSection and logout through
 * onLogout. The only action handled here is finishing the activity.
 */
@Composable
fun HomeScreen(
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit,
    vm: HomeViewModel = viewModel(),
) {
    // Every visual choice below comes from this single object: accent, icon color, logo,
    // background, welcome text and announcements.
    val b = ServiceLocator.branding
    val accent = b.accent
    val iconColor = b.iconColor
    // Avisos (announcements): la primera vez que carga el Inicio, si hay un aviso, mostrarlo.
    var showAvisos by remember { mutableStateOf(false) }
    // Diálogo de salida: confirma antes de cerrar la app. El botón back usa el mismo popup.
    var showExit by remember { mutableStateOf(false) }
    // The safe cast gives null when the composition's context is not an Activity. In that case
    // confirming the exit does nothing.
    val activity = LocalContext.current as? Activity
    // El back muestra el popup de salida en vez de cerrar la app.
    BackHandler(enabled = !showExit) { showExit = true }
    // Auto-refresco: recarga el Inicio.
    AutoRefresh(onChange = remember(vm) { { vm.reload() } })
    // Keyed on b.loaded, so it runs on first composition and again when loading finishes. The
    // shown flag lives on branding rather than in remember. It is set before opening the dialog,
    // so returning to Home later does not show the announcements again. For example, if loaded
    // goes from false to true with two announcements, the dialog opens once.
    LaunchedEffect(b.loaded) {
        if (b.loaded && b.announcements.isNotEmpty() && !b.announcementsShown) {
            b.announcementsShown = true
            showAvisos = true
        }
    }
    // Children are stacked in order: image, veil, content, then the dialogs. Later children draw
    // on top, which is why the overlays come last.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(raidBg),
        contentAlignment = Alignment.TopStart,
    ) {
        // Imagen de fondo a pantalla completa, con un velo (color y alfa de branding) encima.
        b.background?.let {
            // Crop fills the screen while keeping the image's aspect ratio, trimming whatever
            // overflows.
            AsyncImage(
                model = it, contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The veil's alpha comes from branding. A higher alpha hides more of the image behind
            // the menu.
            Box(Modifier.fillMaxSize().background(b.bgOverlayColor.copy(alpha = b.bgOverlayAlpha)))
        }
        Column(modifier = Modifier.fillMaxSize()) {
            // Encabezado: logo (o nombre de texto si no hay logo) + usuario a la izquierda y botón de
            // cerrar sesión a la derecha.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the logo/user column all the width the Salir button does not
                // need, so the button is never squeezed.
                Column(modifier = Modifier.weight(1f)) {
                    // AsyncImage returns Unit, so the elvis branch runs only when logo is null.
                    b.logo?.let { AsyncImage(
                        model = it, contentDescription = b.appName,
                        modifier = Modifier.height(38.dp),
                    ) } ?: Text(
                        text = b.appName, color = accent,
                        fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    )
                    // When username is null, this line is simply left out.
                    vm.username?.let {
                        Text(text = it, color = raidMuted, fontSize = 12.sp)
                    }
                }
                // This header button logs out through onLogout. The "exit" tile instead closes the
                // app after confirmation.
                TextButton(onClick = onLogout) {
                    Text("Salir", color = raidDanger, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Mensaje de bienvenida de branding o, si no hay, "Bienvenido, <usuario>".
            (b.welcome ?: vm.username?.let { "Bienvenido, $it" })?.let {
                // Branding's welcome text wins over the generated greeting. If both are null, no
                // line is drawn.
                Text(text = it, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
                    color = Color.White, fontSize = 14.sp)
            }

            when {
                // loading is checked first, so while it is true any error in the view model is not
                // shown.
                vm.loading -> Loading()
                // Retry calls load, while the auto-refresh above calls reload.
                vm.error != null -> ErrorState(vm.error!!, onRetry = vm::load)
                else -> {
                    // Menú: las secciones del server se mapean a tiles.
                    val tiles = homeMenuTiles(vm.sections).map(::HomeTile)
                    // Two fixed columns; weight(1f) gives the grid the height left over, keeping
                    // the expiry footer below it.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Each tile gets an identifier made of "home-" plus its id, passed to
                        // MenuTile as tileId.
                        items(tiles) { tile ->
                            val tid = "home-" + tile.id
                            // Íconos pintados con el iconColor de branding.
                            if (tile.iconSlug == "exit") {
                                // "Salir" no es una sección del server: pide confirmar la salida.
                                MenuTile(label = tile.label, icon = iconFor(tile.iconSlug), accent = b.accent, tileId = tid, imageUrl = tile.image, onClick = { showExit = true }, iconColor = iconColor)
                            } else {
                                // The tile's Section is passed unchanged to the caller.
                                MenuTile(label = tile.label, icon = iconFor(tile.iconSlug), accent = b.accent, tileId = tid, imageUrl = tile.image, onClick = { onOpenSection(tile.section) }, iconColor = iconColor)
                            }
                        }
                    }
                    // Pie: fecha de vencimiento de la cuenta; sin fecha (0) no se muestra.
                    if (vm.expDate > 0) {
                        // A new formatter is built on each composition and uses the device's
                        // default locale. expDate is multiplied by 1000 because Date expects
                        // milliseconds, so a value of 60 becomes 60000 ms.
                        val df = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                        Text(
                            text = "La cuenta vence el " + df.format(Date(vm.expDate * 1000)),
                            modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
                            color = accent, fontSize = 12.sp, textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }

        // Dismissing only hides the dialog; announcementsShown stays true.
        if (showAvisos) {
            AvisosDialog(items = b.announcements, onDismiss = { showAvisos = false })
        }

        // While this overlay is visible, the BackHandler above is disabled, so back presses go to
        // whatever handles them next.
        if (showExit) {
            // Cancel only clears showExit. Exit finishes the activity when one was found.
            ExitConfirmOverlay(
                onCancel = { showExit = false },
                onExit = { activity?.finish() },
            )
        }
    }
}
