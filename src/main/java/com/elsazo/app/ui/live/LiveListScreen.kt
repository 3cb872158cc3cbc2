/*
 * Renders a full-screen list of live channels from a ChannelsViewModel, first showing a loading,
 * error or empty state until channels are present. Once there are channels, a favorites section
 * gathered from every category goes above the per-category sections, and each section is a header
 * followed by channel rows. Favorite ids live both in local Compose state and in
 * ServiceLocator.favorites. toggleFav updates the local set so the screen recomposes, then toggles
 * the store. ChannelRow takes separate callbacks for the row and for its star, so tapping the star
 * changes favorites while tapping the row calls onPlay with the channel id.
 */
package com.elsazo.app.ui.live

import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.Channel
import com.elsazo.app.ui.common.ErrorState
import com.elsazo.app.ui.common.Loading
import com.elsazo.app.ui.theme.raidBg
import com.elsazo.app.ui.theme.raidMuted

// Lista fullscreen de canales en vivo, agrupada por categoría.
@Composable
fun LiveListScreen(section: String? = null, onPlay: (Int) -> Unit, onBack: () -> Unit) {
    // The key includes the section, or "def" when it is null, so each section gets its own
    // ViewModel instead of sharing one. The factory lambda only runs when no ViewModel exists yet
    // for that key.
    val vm: ChannelsViewModel = viewModel(key = "live_list_${section ?: "def"}") {
        ChannelsViewModel(false, section)
    }
    val ctx = LocalContext.current
    // The leanback check runs once and is remembered across recompositions. It drives the wider TV
    // padding and the larger text sizes used below.
    val isTv = remember { ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) }
    val accent = ServiceLocator.branding.accent
    // Favoritos: sección superior que re-agrupa los canales favoritos. Tocar la
    // estrella (de la fila o del favorito) agrega/quita y re-compone la sección.
    var favs by remember { mutableStateOf(ServiceLocator.favorites.ids()) }
    // Assigning a new set, rather than changing the old one, is what triggers recomposition. With
    // favs {3,5}, toggling 5 gives {3} and toggling 7 gives {3,5,7}. favs is read from ids() only
    // once, so the store's toggle is called right after to keep the two in step.
    fun toggleFav(id: Int) {
        favs = if (id in favs) favs - id else favs + id
        ServiceLocator.favorites.toggle(id)
    }

    Column(
        modifier = Modifier.fillMaxSize().background(raidBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = if (isTv) 40.dp else 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.ArrowBack,
                contentDescription = "Volver",
                tint = Color.White,
                modifier = Modifier.size(22.dp).clickable(onClick = onBack),
            )
            Spacer(Modifier.width(12.dp))
            Text(
                "Canales en vivo",
                color = Color.White,
                fontSize = if (isTv) 22.sp else 19.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        when {
            // The branch order matters: an error only shows when not loading, and the empty
            // message only shows with no error. Retry calls vm.load again.
            vm.loading -> Loading()
            vm.error != null -> ErrorState(vm.error!!, onRetry = vm::load)
            vm.categories.isEmpty() -> ErrorState("Sin canales todavía.")
            else -> {
                // This is recomputed only when categories or favs change. distinctBy keeps a
                // channel that sits in several categories from showing twice. The order follows
                // category order, not the order in which favorites were added. For example, with
                // A=[1,2], B=[2,3] and favs {2,3}, the result is [2,3].
                val favChannels = remember(vm.categories, favs) {
                    vm.categories.flatMap { it.channels }.distinctBy { it.id }.filter { it.id in favs }
                }
                // Favorites use keys like "fav-7" and category rows use "Sports-7", so one channel
                // can appear in both places without duplicate LazyColumn keys.
                LazyColumn(
                    contentPadding = PaddingValues(
                        start = if (isTv) 40.dp else 12.dp, end = if (isTv) 40.dp else 12.dp, bottom = 28.dp,
                    ),
                ) {
                    // Fila Favoritos arriba del todo (si hay favoritos).
                    if (favChannels.isNotEmpty()) {
                        // Cabecera de la sección de favoritos.
                        item {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(Icons.Filled.Star, contentDescription = null, tint = accent, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    "Favoritos",
                                    color = Color.White,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.weight(1f),
                                )
                                // This counts the favorites found in the loaded categories, which
                                // can be fewer than the ids held in the store.
                                Text("${favChannels.size}", color = raidMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                        // These rows always pass isFav = true, because favChannels is already
                        // filtered by favs.
                        items(favChannels, key = { "fav-${it.id}" }) { ch ->
                            ChannelRow(ch, isFav = true, accent = accent, isTv = isTv,
                                onFav = { toggleFav(ch.id) }, onClick = { onPlay(ch.id) })
                        }
                    }
                    // Each category adds a header item keyed "h-" plus its name, then one row per
                    // channel. The star state comes from the current favs set.
                    for (cat in vm.categories) {
                        item(key = "h-${cat.category}") { CategoryHeader(cat.category, cat.channels.size, accent) }
                        items(cat.channels, key = { "${cat.category}-${it.id}" }) { ch ->
                            ChannelRow(ch, isFav = ch.id in favs, accent = accent, isTv = isTv,
                                onFav = { toggleFav(ch.id) }, onClick = { onPlay(ch.id) })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a section header: a short accent-colored bar, the category name cut to one line with an
 * ellipsis and filling the free width, then the muted channel count at the end.
 */
@Composable
private fun CategoryHeader(name: String, count: Int, accent: Color) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Barrita de color de marca.
        Box(Modifier.width(4.dp).height(18.dp).clip(RoundedCornerShape(2.dp)).background(accent))
        Spacer(Modifier.width(10.dp))
        Text(
            name,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The count is the size of that category's own channel list.
        Text("$count", color = raidMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Fila de canal: logo + nombre + estrella de favorito (toggle sin disparar el play).
@Composable
private fun ChannelRow(
    ch: Channel,
    isFav: Boolean,
    accent: Color,
    isTv: Boolean,
    onFav: () -> Unit,
    onClick: () -> Unit,
) {
    // focusedRow follows focus changes, for example from a TV remote. It raises the row's scale to
    // 1.01, brightens the background alpha from 0.05 to 0.16 and makes the title semibold.
    // onFocusChanged sits before focusable so it sees that focus target. clip comes before
    // background so the tint follows the rounded corners. The last padding insets the content
    // inside the clickable area.
    var focusedRow by remember { mutableStateOf(false) }
    val rowShape = RoundedCornerShape(10.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .scale(if (focusedRow) 1.01f else 1f)
            .clip(rowShape)
            .background(if (focusedRow) Color.White.copy(alpha = 0.16f) else Color.White.copy(alpha = 0.05f))
            .onFocusChanged { focusedRow = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The logo and its spacer are added only when logo is neither null nor blank. Otherwise
        // the title starts at the row's inner edge.
        if (!ch.logo.isNullOrBlank()) {
            AsyncImage(ch.logo, null, Modifier.size(46.dp, 30.dp), contentScale = ContentScale.Fit)
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) gives the title all the width left over, which pushes the star to the end of
        // the row.
        Text(
            ch.title,
            color = Color.White,
            fontSize = if (isTv) 15.sp else 14.sp,
            fontWeight = if (focusedRow) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Estrella de favorito: tap (o el centro en el control) la alterna sin abrir el stream.
        Icon(
            if (isFav) Icons.Filled.Star else Icons.Filled.StarBorder,
            contentDescription = if (isFav) "Quitar de favoritos" else "Agregar a favoritos",
            tint = if (isFav) accent else Color.White.copy(alpha = 0.45f),
            modifier = Modifier.size(20.dp).clickable(onClick = onFav),
        )
    }
}
