/*
 * Shows the detail page of one title from a view model keyed by type and id, and picks a loading,
 * error or content branch from its state. With a detail loaded it draws a backdrop header and
 * metadata, then one of three action areas: a request button when the title is marked unavailable,
 * a movie action row, or a season selector with its episode list. Play actions go back to the
 * caller through onPlay, while the cast, download and favourite buttons act on their own.
 * PhoneFavButton reads and toggles favourites through ServiceLocator.
 */
package com.elsazo.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.CastCommand
import com.elsazo.app.core.FavItem
import com.elsazo.app.ui.CastButton
import com.elsazo.app.ui.DownloadButton
import com.elsazo.app.ui.common.ErrorState
import com.elsazo.app.ui.common.Loading
import com.elsazo.app.ui.theme.raidMuted
import com.elsazo.app.ui.theme.raidRed
import com.elsazo.app.ui.theme.raidSurface
import com.elsazo.app.ui.tv.Star

@Composable
fun DetailScreen(type: String, id: Int, onPlay: (String, Int, String, Int?, Boolean) -> Unit) {
    // The key holds both type and id, so each title gets its own view model instance. viewModel()
    // otherwise returns one instance per class for the store owner, and a second detail screen
    // would show the first title's data.
    val vm: DetailViewModel = viewModel(key = "detail_${type}_$id") { DetailViewModel(type, id) }
    when {
        // Branch order matters: loading wins over everything, and the error is checked before the
        // null detail so a failed load offers a retry.
        vm.loading -> Loading()
        // The retry lambda calls vm.load() again. The !! is needed because a property of another
        // class can't be smart cast after the null check.
        vm.error != null -> ErrorState(vm.error!!) { vm.load() }
        // A null detail with no error gets a message only, with no retry action.
        vm.detail == null -> ErrorState("No encontrado")
        else -> {
            val d = vm.detail!!
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // The poster is used when there is no backdrop. If the chosen value is null or
                // blank, the 200dp box shows only the raidSurface background.
                val backdrop = d.backdrop ?: d.poster
                Box(
                    modifier = Modifier.fillMaxWidth().height(200.dp).background(raidSurface),
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (!backdrop.isNullOrBlank()) {
                        AsyncImage(
                            model = backdrop, contentDescription = d.title,
                            contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()
                        )
                    }
                }

                Column(Modifier.padding(16.dp)) {
                    // A missing title is shown as a dash.
                    Text(d.title ?: "—", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Row(Modifier.padding(top = 4.dp)) {
                        d.year?.let { Text("$it", color = raidMuted, fontSize = 13.sp) }
                        // The rating keeps one decimal, so 7.26 shows as 7.3; String.format uses
                        // the default locale, so the separator may be a comma. The leading spaces
                        // are the only gap after the year, since this Row sets no arrangement.
                        d.rating?.let { Text("   ★ ${"%.1f".format(it)}", color = Star, fontSize = 13.sp) }
                    }
                    // A blank overview is skipped along with its spacer.
                    d.overview?.takeIf { it.isNotBlank() }?.let {
                        Spacer(Modifier.height(12.dp))
                        Text(it, color = Color(0xFFC9D2D0), fontSize = 13.sp, lineHeight = 19.sp)
                    }
                    Spacer(Modifier.height(16.dp))

                    // Only an explicit false shows the request UI; a null availability falls
                    // through to the playable branches.
                    if (d.available == false) {
                        // ¿No disponible? Solicítalo (no se puede reproducir).
                        Button(onClick = { vm.request() }, enabled = !vm.requesting && !vm.requested) {
                            // Requesting is checked before requested, so the sending label shows
                            // while a request is in flight. The button is disabled in both states,
                            // so it can't fire twice.
                            Text(
                                when {
                                    vm.requesting -> "Enviando…"
                                    vm.requested -> "Solicitado ✓"
                                    else -> "SOLICITAR"
                                },
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        // A message from the view model replaces the default explanation once it
                        // is set.
                        Text(
                            vm.requestMsg ?: "De momento este contenido no está disponible, pero puedes solicitarlo aquí y lo agregamos pronto.",
                            color = Color(0xFFC9D2D0), fontSize = 13.sp, lineHeight = 19.sp,
                        )
                    } else if (type == "movie") {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            // A missing ext becomes "mp4", the same default that cast and download
                            // use here. Movies pass null as the fourth argument because they have
                            // no parent id.
                            Button(onClick = { onPlay("movie", d.id, d.ext ?: "mp4", null, false) }) {
                                Icon(Icons.Default.PlayArrow, contentDescription = null)
                            }
                            // Enviar a la TV
                            CastButton(CastCommand("movie", d.id, d.ext ?: "mp4", null, d.title))
                            // The movie favourite button is icon only.
                            PhoneFavButton("movie", d.id, d.title, d.poster)
                            // Descargar
                            if (ServiceLocator.branding.downloadsEnabled)
                                // The download button is drawn only when the branding flag allows
                                // downloads.
                                DownloadButton("movie", d.id, d.ext ?: "mp4", null, d.title, d.poster)
                        }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // For series the favourite button shows a text label as well as the
                            // icon.
                            PhoneFavButton("series", d.id, d.title, d.poster, true)
                        }
                        Spacer(Modifier.height(10.dp))
                        // Null seasons are treated like an empty list and lead to the no-episodes
                        // text.
                        val seasons = d.seasons ?: emptyList()
                        if (seasons.isNotEmpty()) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The list index is stored in selectedSeason, not s.season. With
                                // seasons numbered 1, 2, 3, tapping "T2" stores 1.
                                seasons.forEachIndexed { i, s ->
                                    Text(
                                        "T${s.season}",
                                        modifier = Modifier.clip(RoundedCornerShape(20.dp))
                                            .background(if (i == vm.selectedSeason) raidRed else raidSurface)
                                            .clickable { vm.selectedSeason = i }
                                            .padding(horizontal = 14.dp, vertical = 6.dp),
                                        color = if (i == vm.selectedSeason) Color.White else raidMuted,
                                    )
                                }
                            }
                            Spacer(Modifier.height(12.dp))
                            // getOrNull returns null when selectedSeason is past the end, and then
                            // no episodes are drawn, as with null episodes. Tapping a row plays
                            // the episode and passes the series id d.id as its parent.
                            seasons.getOrNull(vm.selectedSeason)?.episodes?.forEach { ep ->
                                Row(
                                    modifier = Modifier.fillMaxWidth()
                                        .clickable { onPlay("episode", ep.id, ep.ext ?: "mp4", d.id, false) }
                                        .padding(vertical = 11.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(Icons.Default.PlayArrow, null, tint = raidRed)
                                    Spacer(Modifier.width(10.dp))
                                    // The title falls back to "Episodio N" when it is null or
                                    // blank. weight(1f) gives the title the leftover width, which
                                    // keeps the trailing buttons at the right edge.
                                    Text(ep.title?.takeIf { it.isNotBlank() } ?: "Episodio ${ep.num}",
                                        color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                                    // Descarga de cada episodio.
                                    if (ServiceLocator.branding.downloadsEnabled)
                                        // The compact variant fits inside the episode row.
                                        DownloadButton("episode", ep.id, ep.ext ?: "mp4", d.id,
                                            ep.title ?: "Episodio ${ep.num}", d.poster, compact = true)
                                    Spacer(Modifier.width(6.dp))
                                    // The cast button is sized to 22dp to match the compact row.
                                    CastButton(CastCommand("episode", ep.id, ep.ext ?: "mp4", d.id, ep.title ?: "Episodio ${ep.num}"), modifier = Modifier.size(22.dp))
                                }
                                // A divider follows every episode, the last one included.
                                HorizontalDivider(color = Color(0x14FFFFFF))
                            }
                        } else Text("Sin episodios disponibles.", color = raidMuted, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}


/** Botón de favorito del teléfono. */
@Composable
private fun PhoneFavButton(type: String, id: Int, title: String?, poster: String?, withLabel: Boolean = false) {
    // Any type other than "series" maps to "vod", so movies are stored as "vod".
    val favType = if (type == "series") "series" else "vod"
    // remember is keyed on id, so the stored flag is read again only when the id changes.
    var fav by remember(id) { mutableStateOf(ServiceLocator.favorites.isItemFav(favType, id)) }
    // A click sets fav from toggleItem's return value, so the shown state follows what the
    // favourites store reports rather than flipping locally.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(10.dp))
            .background(if (fav) raidRed.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.1f))
            .clickable { fav = ServiceLocator.favorites.toggleItem(FavItem(id, favType, title, poster)) }
            .padding(horizontal = if (withLabel) 14.dp else 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon, its description and its tint all switch on the same fav flag.
        Icon(
            if (fav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = if (fav) "Quitar de favoritos" else "Agregar a favoritos",
            modifier = Modifier.size(20.dp),
            tint = if (fav) raidRed else Color.White,
        )
        // The label appears only in the labelled variant, which also gets wider horizontal
        // padding.
        if (withLabel) {
            Spacer(Modifier.width(8.dp))
            Text(if (fav) "En favoritos" else "Favorito", color = Color.White, fontSize = 14.sp)
        }
    }
}
