package com.elsazo.app.ui.tv

import android.app.Activity
import androidx.activity.compose.BackHandler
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
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.Section
import com.elsazo.app.ui.components.ExitConfirmOverlay
import com.elsazo.app.ui.home.HomeViewModel

/**
 * "favorites" has no branch in iconFor, so it gets the GridView icon.
 */
private val FUNCTION_SLUGS = setOf("search", "favs", "favorites", "continue", "downloads", "settings", "exit")

// Icono por slug de sección; los slugs desconocidos usan GridView.
private fun iconFor(slug: String): ImageVector = when (slug) {
    "events" -> Icons.Filled.SportsSoccer
    "tv_live" -> Icons.Filled.LiveTv
    "web" -> Icons.Filled.Language
    "movies" -> Icons.Filled.Movie
    "series" -> Icons.Filled.VideoLibrary
    "kids" -> Icons.Filled.ChildCare
    "live_usa" -> Icons.Filled.Public
    "multiview" -> Icons.Filled.GridView
    "adults" -> Icons.Filled.Lock

    "search" -> Icons.Filled.Search
    "favs" -> Icons.Filled.Star
    "continue" -> Icons.Filled.PlayCircle
    "downloads" -> Icons.Filled.Download
    "settings" -> Icons.Filled.Settings
    "exit" -> Icons.Filled.Logout
    else -> Icons.Filled.GridView
}

@Composable
fun TvHomeScreen(
    onOpenSection: (Section) -> Unit,
    onLogout: () -> Unit,
    vm: HomeViewModel = viewModel()
) {
    val branding = ServiceLocator.branding
    // La Activity se usa para finish() al confirmar la salida.
    val context = LocalContext.current
    // This is null when the context is not an Activity, and then confirming exit does nothing.
    val activity = context as? Activity

    // Diálogo de avisos (se muestra una sola vez).
    var showAvisos by remember { mutableStateOf(false) }
    LaunchedEffect(branding.loaded) {
        // The shown flag lives on the shared branding object rather than in remember, so the
        // notices stay shown once even after this screen is recreated. The effect is keyed on
        // loaded, so it runs again when loading finishes.
        if (branding.loaded && branding.announcements.isNotEmpty() && !branding.announcementsShown) {
            // Set before opening the dialog, so a relaunch of this effect cannot open it a second
            // time.
            branding.announcementsShown = true
            showAvisos = true
        }
    }

    // ATRÁS en el home central muestra ventana de confirmación (no envía a background).
    // Con el diálogo abierto el handler se desactiva para que no se duplique.
    var showExit by remember { mutableStateOf(false) }
    BackHandler(enabled = !showExit) { showExit = true }

    BrandingBackground {
        when {
            vm.loading -> TvLoading()
            // The error is read twice and not smart-cast, so the elvis fallback keeps the call
            // non-null.
            vm.error != null -> TvError(vm.error ?: "Error")
            else -> HomeContent(vm, onOpenSection, onLogout)
        }
    }

    if (showAvisos) {
        AvisosDialog(branding.announcements) { showAvisos = false }
    }
    if (showExit) {
        ExitConfirmOverlay(
            onDismiss = { showExit = false },
            onConfirm = { activity?.finish() }
        )
    }
}
