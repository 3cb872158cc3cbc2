/*
 * Shows a TV detail page for one title: a DetailViewModel keyed by type and id loads it,
 * TvDetailScreen picks loading, error or content, and Content lays out background art, actions and
 * a LazyColumn. Content reads favorites, playback preferences and saved progress from
 * ServiceLocator. It sends play requests up through onPlay with type, id, extension, series id and
 * a from-start flag. Unavailable titles get a request section, movies get play, resume, favorite
 * and download actions, and series get favorite, season tabs and episode cards; one FocusRequester
 * is attached to the first action of whichever branch runs and is focused shortly after the title
 * loads.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import coil.compose.AsyncImage
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.FavItem
import com.elsazo.app.core.PlaybackPrefs
import com.elsazo.app.data.api.Episode
import com.elsazo.app.data.api.TitleDetail
import com.elsazo.app.ui.DownloadButton
import com.elsazo.app.ui.detail.DetailViewModel
import com.elsazo.app.ui.theme.RaidBg
import com.elsazo.app.ui.theme.RaidRed
import com.elsazo.app.ui.theme.RaidSurface2
import kotlinx.coroutines.delay

/**
 * Detalle en TV: carga el título y muestra el arte de fondo con un gradiente
 * horizontal, las acciones y, en series, las temporadas y sus episodios.
 */
@Composable
fun TvDetailScreen(
    type: String,
    id: Int,
    onPlay: (type: String, id: Int, ext: String?, seriesId: Int?, fromStart: Boolean) -> Unit,
) {
    // The key gives each (type, id) pair its own instance in the owner's store, and reopening the
    // same pair reuses it; the factory runs only when no instance exists yet for that key.
    val vm: DetailViewModel = viewModel(
        // Key fija por (type,id).
        key = "tv_detail_${type}_${id}",
        factory = viewModelFactory { initializer { DetailViewModel(type, id) } },
    )
    Box(Modifier.fillMaxSize().background(RaidBg)) {
        // Branch order matters: loading wins over any error, a non-null error wins over a missing
        // detail, and detail is dereferenced only in the final branch, after its null check has
        // failed.
        when {
            vm.loading -> TvLoading()
            vm.error != null -> TvError(vm.error!!)
            vm.detail == null -> TvError("No encontrado")
            else -> Content(vm, vm.detail!!, type, onPlay)
        }
    }
}

@Composable
private fun Content(
    vm: DetailViewModel,
    d: TitleDetail,
    type: String,
    onPlay: (String, Int, String?, Int?, Boolean) -> Unit,
) {
    // El fondo del hero es el backdrop (o poster si no hay), oscurecido por el gradiente.
    val art = d.backdrop ?: d.poster
    // Remembered so the same requester survives recompositions; exactly one control in whichever
    // branch below runs attaches it through focusRequester.
    val firstFocus = remember { FocusRequester() }
    // Tras un breve retardo, mueve el foco al primer control del detalle.
    LaunchedEffect(d.id) {
        // The delay gives the LazyColumn time to compose its first items and attach the requester;
        // runCatching swallows the IllegalStateException that requestFocus throws when no node is
        // attached yet.
        delay(120)
        runCatching { firstFocus.requestFocus() }
    }
    // Any type other than "series" is stored in favorites as "vod".
    val favType = if (type == "series") "series" else "vod"
    // Keyed on d.id so the flag is re-read from the store when another title is shown; toggleFav
    // replaces it with whatever toggleItem returns instead of flipping it locally.
    var isFav by remember(d.id) {
        mutableStateOf(ServiceLocator.favorites.isItemFav(favType, d.id))
    }
    val toggleFav = {
        isFav = ServiceLocator.favorites.toggleItem(
            FavItem(d.id, favType, d.title, d.poster),
        )
    }
    // Preferencias de idioma (Audio/Subtítulos) — muestran el valor actual y son
    // seleccionables (click -> ciclo).
    val prefs = ServiceLocator.playback
    // Not keyed, so these start from the stored preferences and then follow local cycling; each
    // cycle writes the new value back to prefs at once.
    var audio by remember { mutableStateOf(prefs.audioLang) }
    var sub by remember { mutableStateOf(prefs.subLang) }
    // Moves to the next option by index and wraps: with three options and the current one at index
    // 2, (2 + 1) % 3 = 0 selects the first. A value missing from the list gives indexOf −1, which
    // lands on index 0.
    fun cycleAudio() {
        val opts = PlaybackPrefs.AUDIO_OPTIONS.map { it.first }
        audio = opts[(opts.indexOf(audio) + 1) % opts.size]; prefs.audioLang = audio
    }
    // Same wrap-around step as cycleAudio, over the subtitle option keys.
    fun cycleSub() {
        val opts = PlaybackPrefs.SUB_OPTIONS.map { it.first }
        sub = opts[(opts.indexOf(sub) + 1) % opts.size]; prefs.subLang = sub
    }

    // Layers draw in this order: faded art, dark gradient, the scrolling list, then the hint bar
    // on top.
    Box(Modifier.fillMaxSize()) {
        // With neither backdrop nor poster, only the gradient over RaidBg is drawn.
        if (!art.isNullOrBlank()) {
            // 0.55 alpha lets the dark background show through; Crop fills the screen and trims
            // whatever does not fit the aspect ratio.
            AsyncImage(
                model = art,
                contentDescription = d.title,
                modifier = Modifier.fillMaxSize().alpha(0.55f),
                contentScale = ContentScale.Crop,
            )
        }
        // Gradiente horizontal oscuro sobre el arte de fondo.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0f to Color(0xFF050807),
                    0.55f to Color(0xCC050807),
                    1f to Color(0x66050807),
                ),
            ),
        )
        // Movies always get an empty season list, so eps is empty too; an out-of-range
        // selectedSeason makes getOrNull return null, giving no episodes instead of an exception.
        val seasons = if (type == "series") d.seasons ?: emptyList() else emptyList()
        val eps = seasons.getOrNull(vm.selectedSeason)?.episodes ?: emptyList()

        // Columna a ancho completo; el hero se limita al 62% del ancho.
        val leftW = Modifier.fillMaxWidth(0.62f)
        // The 78 dp bottom padding keeps the last items clear of the hint bar drawn at the bottom
        // of the outer Box.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(start = 60.dp, top = 50.dp, end = 60.dp, bottom = 78.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // === HERO (restringido al panel izquierdo) ===
            item {
                // leftW keeps the title block to 62% of the width so it stays over the darker left
                // side of the gradient.
                Column(leftW) {
                    Text(d.title ?: "—", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                    if (type == "series" && seasons.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text("${seasons.size} temporadas", color = Color(0xFFB9C2C0), fontSize = 14.sp)
                    }
                }
            }

            // No disponible: solicitar. Película: reproducir/favorito y preferencias.
            // Serie: favorito, preferencias, temporadas y episodios.
            if (d.available == false) {
                // The request button receives the focus modifier, so it takes initial focus for
                // unavailable titles.
                item { RequestSection(vm, Modifier.focusRequester(firstFocus)) }
            } else if (type != "series") {
                item {
                    // Example for the rule below: with duration 6,000,000 ms the cutoff is
                    // 5,700,000, so position 120,000 offers resume, while 20,000 or 5,800,000 does
                    // not.
                    val resume = ServiceLocator.continueStore.get("movie", d.id)
                    // Se ofrece reanudar tras 30 s vistos y antes del 95 % de la duracion (o si no se
                    // conoce).
                    val hasResume = resume != null &&
                        resume.position > 30_000L &&
                        (resume.duration == 0L || resume.position < resume.duration * 0.95)
                    // Every play and download call falls back to "mp4" when d.ext is null.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // With a resume point, "Continuar viendo" takes focus and plays with
                        // fromStart false, and a second button replays with fromStart true;
                        // otherwise a single play button takes focus. seriesId is always null for
                        // movies.
                        if (hasResume) {
                            PlayButton(
                                Modifier.focusRequester(firstFocus),
                                label = "Continuar viendo",
                                onClick = { onPlay("movie", d.id, d.ext ?: "mp4", null, false) },
                            )
                            PlayButton(
                                icon = Icons.Filled.Replay,
                                label = "Desde el comienzo",
                                onClick = { onPlay("movie", d.id, d.ext ?: "mp4", null, true) },
                            )
                        } else {
                            PlayButton(
                                Modifier.focusRequester(firstFocus),
                                onClick = { onPlay("movie", d.id, d.ext ?: "mp4", null, false) },
                            )
                        }
                        // FavButton shows the isFav state remembered above, and its click runs
                        // toggleFav, which updates that state.
                        FavButton(isFav = isFav, onClick = toggleFav)
                        // The download button is composed only when branding enables downloads.
                        if (ServiceLocator.branding.downloadsEnabled) {
                            DownloadButton(
                                "movie",
                                d.id,
                                d.ext ?: "mp4",
                                null,
                                d.title,
                                d.poster,
                            )
                        }
                    }
                }
                // Show the current label; a click cycles the preference.
                item { PrefRow("Idioma", PlaybackPrefs.audioLabel(audio)) { cycleAudio() } }
                item { PrefRow("Subtítulos", PlaybackPrefs.subLabel(sub)) { cycleSub() } }
            } else {
                // For series the favorite button takes initial focus, since this branch has no
                // series-level play action.
                item { FavButton(Modifier.focusRequester(firstFocus), isFav, toggleFav) }
                item { PrefRow("Idioma", PlaybackPrefs.audioLabel(audio)) { cycleAudio() } }
                item { PrefRow("Subtítulos", PlaybackPrefs.subLabel(sub)) { cycleSub() } }
                if (seasons.isNotEmpty()) {
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Tabs are labelled by list position plus one, not by any number in
                            // the season data; a click sets vm.selectedSeason, which recomputes
                            // eps and restyles the selected tab.
                            seasons.forEachIndexed { i, _ ->
                                val shape = RoundedCornerShape(9.dp)
                                Text(
                                    "Temporada ${i + 1}",
                                    Modifier.clip(shape)
                                        .background(if (i == vm.selectedSeason) RaidRed else RaidSurface2)
                                        .tvClickable(shape = shape) { vm.selectedSeason = i }
                                        .padding(horizontal = 16.dp, vertical = 8.dp),
                                    color = Color.White,
                                    fontSize = 14.sp,
                                )
                            }
                        }
                    }
                    item { Text("Episodios", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) }
                    // Episode ids are used as lazy list keys, so they must be unique within the
                    // list.
                    items(eps, key = { it.id }) { ep ->
                        // The player saves an episode's progress under "episode" and its own id.
                        val c = ServiceLocator.continueStore.get("episode", ep.id)
                        // started is true whenever a saved entry exists; its fraction sets the
                        // progress bar width, and onPlay passes d.id as the episode's series id.
                        EpisodeCard(ep, c != null, c?.let { ServiceLocator.continueStore.fraction(it) }) {
                            onPlay("episode", ep.id, ep.ext ?: "mp4", d.id, false)
                        }
                    }
                }
            }
            // Extra trailing space, so the last item can scroll above the bottom edge.
            item { Spacer(Modifier.height(24.dp)) }
        }

        // Barra de teclas inferior
        HintBar(Modifier.align(Alignment.BottomStart).padding(start = 60.dp, bottom = 22.dp))
    }
}

/** Sección para solicitar un título que no está disponible. */
@Composable
private fun RequestSection(vm: DetailViewModel, focus: Modifier) {
    // The label shows "Enviando…" while a request is in flight, before "Solicitado"; colour and
    // icon depend only on vm.requested, and every click calls vm.request(), even after a request
    // was made.
    Column {
        Row(
            focus.clip(RoundedCornerShape(11.dp))
                .background(if (vm.requested) Color(0xFF1E3A2C) else RaidRed)
                .tvClickable(shape = RoundedCornerShape(11.dp)) { vm.request() }
                .padding(horizontal = 26.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (vm.requested) Icons.Filled.Check else Icons.Filled.AddCircle,
                null,
                Modifier.size(22.dp),
                tint = Color.White,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                if (vm.requesting) "Enviando…"
                else if (vm.requested) "Solicitado"
                else "SOLICITAR",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(14.dp))
        // Uses the view model's message when present, otherwise a default invitation to request
        // the title.
        val msg = vm.requestMsg
            ?: "De momento este contenido no está disponible, pero puedes solicitarlo aquí y lo agregamos pronto."
        Text(
            msg,
            Modifier.fillMaxWidth(0.62f),
            color = Color(0xFFC9D2D0),
            fontSize = 14.sp,
        )
    }
}

/** Botón plano (rojo = reproducir, oscuro = secundario). Focusable vía tvClickable. */
@Composable
private fun PlayButton(
    modifier: Modifier = Modifier,
    label: String = "Reproducir",
    icon: ImageVector = Icons.Filled.PlayArrow,
    filled: Boolean = true,
    onClick: () -> Unit,
) {
    // filled chooses red or dark surface; the caller's modifier comes first, so a focusRequester
    // passed in applies to the clickable element.
    val shape = RoundedCornerShape(11.dp)
    Row(
        modifier
            .clip(shape)
            .background(if (filled) RaidRed else RaidSurface2)
            .tvClickable(shape = shape, onClick = onClick)
            .padding(horizontal = 26.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = Color.White)
        Spacer(Modifier.width(8.dp))
        Text(label, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A square 46 dp icon-only button with a replay icon.
 */
@Composable
private fun ResetButton(onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Box(
        Modifier
            .size(46.dp)
            .clip(shape)
            .background(RaidSurface2)
            .tvClickable(shape = shape, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.Replay, null, Modifier.size(20.dp), tint = Color.White)
    }
}

@Composable
private fun FavButton(modifier: Modifier = Modifier, isFav: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(11.dp)
    Row(
        modifier
            .clip(shape)
            .background(RaidSurface2)
            .tvClickable(shape = shape, onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A filled star in the Star colour when the title is a favorite, a white outline
        // otherwise; the text below changes with it.
        Icon(
            if (isFav) Icons.Filled.Star else Icons.Filled.StarBorder,
            null,
            Modifier.size(20.dp),
            tint = if (isFav) Star else Color.White,
        )
        Spacer(Modifier.width(8.dp))
        Text(if (isFav) "En favoritos" else "Favorito", color = Color.White, fontSize = 16.sp)
    }
}

// Fila de preferencia ("etiqueta: valor"); el click la cambia.
@Composable
private fun PrefRow(label: String, value: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(9.dp)
    Row(
        Modifier
            .clip(shape)
            .background(Color(0x4D11201C))
            .tvClickable(shape = shape, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is chosen by comparing label text: exactly "Subtítulos" gets the subtitles
        // icon, any other label the language icon.
        Icon(
            if (label == "Subtítulos") Icons.Filled.Subtitles else Icons.Filled.Language,
            null, Modifier.size(18.dp), tint = Color(0xFFB9C2C0),
        )
        Spacer(Modifier.width(10.dp))
        Text("$label: ", color = Color(0xFFB9C2C0), fontSize = 14.sp)
        Text(value, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Tarjeta de episodio: número, etiqueta (continuar / episodio), título y una barra
 * de progreso opcional. Click => onClick.
 */
@Composable
private fun EpisodeCard(ep: Episode, started: Boolean = false, progress: Float? = null, onClick: () -> Unit) {
    // Fixed 268 dp width, so every card is the same size whatever its title length.
    val shape = RoundedCornerShape(10.dp)
    // Tarjeta compacta: una fila con número, textos e icono.
    Column(
        Modifier.width(268.dp).clip(shape).background(Color(0xFF132420))
            .tvClickable(shape = shape, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(42.dp).clip(RoundedCornerShape(8.dp)).background(RaidRed),
                contentAlignment = Alignment.Center,
            ) {
                Text("${ep.num}", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the space between number box and play icon, so
            // maxLines cuts long titles there.
            Column(Modifier.weight(1f)) {
                Text(
                    (if (started) "Continuar · Episodio " else "Episodio ") + ep.num,
                    color = if (started) Star else Color(0xFF8B9794), fontSize = 11.sp,
                )
                // Titleless episodes fall back to "Capítulo" plus their number.
                Text(
                    ep.title ?: "Capítulo ${ep.num}",
                    Modifier.padding(top = 2.dp),
                    color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                )
            }
            Spacer(Modifier.width(8.dp))
            Icon(Icons.Filled.PlayArrow, null, Modifier.size(20.dp), tint = Color.White)
        }
        // The inner bar fills the given fraction of the track: 0.25 colours a quarter of the
        // width; fillMaxWidth expects a value from 0 to 1.
        if (progress != null) {
            Spacer(Modifier.height(7.dp))
            Box(
                Modifier.fillMaxWidth().height(3.dp)
                    .clip(RoundedCornerShape(2.dp)).background(Color(0x33FFFFFF)),
                contentAlignment = Alignment.TopStart,
            ) {
                Box(
                    Modifier.fillMaxWidth(progress).height(3.dp)
                        .clip(RoundedCornerShape(2.dp)).background(RaidRed),
                )
            }
        }
    }
}

/** Barra de teclas inferior con los atajos del mando. */
@Composable
private fun HintBar(modifier: Modifier = Modifier) {
    // Only displays shortcut labels; no key handling is attached here.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
        Hint("◀ Atrás", "Volver al menú")
        Hint("OK", "Reproducir / abrir")
        Hint("★ / MENU", "Favorito")
        Hint("▲ ▼ ◀ ▶", "Navegar")
    }
}

/**
 * A key chip followed by its description, vertically centred in one row.
 */
@Composable
private fun Hint(key: String, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.clip(RoundedCornerShape(6.dp)).background(Color(0x26FFFFFF))
                .padding(horizontal = 9.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) { Text(key, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.width(8.dp))
        Text(label, color = Color(0xFFB9C2C0), fontSize = 13.sp)
    }
}
