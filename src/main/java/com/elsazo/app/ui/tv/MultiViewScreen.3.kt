package com.elsazo.app.ui.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsazo.app.data.api.Channel
import com.elsazo.app.data.api.LiveCategory
import com.elsazo.app.ui.theme.RaidMuted
import kotlinx.coroutines.delay

@Composable
private fun ChannelPicker(
    cats: List<LiveCategory>,
    loading: Boolean,
    accent: Color,
    firstFocus: FocusRequester,
    onPick: (Channel) -> Unit,
    onClear: () -> Unit,
    onClose: () -> Unit,
) {
    // Path elegido (null = mostrando categorías; ≠ null = mostrando canales de esa categoría)
    var selectedCat by remember { mutableStateOf<LiveCategory?>(null) }
    // The requester for channel rows is owned here, while the one for category rows comes from the
    // caller.
    val chFocus = remember { FocusRequester() }

    // BackHandler: interceptar Atrás
    BackHandler {
        // Back first returns from the channel list to the categories, and only closes the picker
        // from the category view.
        if (selectedCat != null) selectedCat = null
        else onClose()
    }

    // Focus autofocus en primer item al cargar o al cambiar de vista
    val currentCat = selectedCat
    // Keyed on the current category, so the effect runs again whenever the view switches between
    // categories and channels. The short delay gives the new list time to compose its first row
    // and attach the requester before focus is asked for.
    LaunchedEffect(currentCat) {
        // Pequeño delay antes de pedir el foco
        delay(60)
        // requestFocus throws while no row carries the requester, as when loading, when the list
        // is empty or when a category has no channels. runCatching leaves focus where it was in
        // those cases.
        runCatching {
            if (selectedCat == null) firstFocus.requestFocus()
            else chFocus.requestFocus()
        }
    }

    // Alpha 0xE6 is 230/255, a scrim about 90% opaque over the content behind.
    Box(
        Modifier.fillMaxSize().background(Color(0xE6000000)),
        contentAlignment = Alignment.Center
    ) {
        // The panel takes 62% of the width and 90% of the height, centred by the surrounding Box.
        Column(
            Modifier
                .fillMaxWidth(0.62f)
                .fillMaxHeight(0.90f)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF0E1413))
                .padding(18.dp),
        ) {
            // ── Cabecera ────────────────────────────────────────────────────
            Row(
                Modifier.padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // A selected category with a null name falls back to "Elegir canal".
                val headerTitle = if (selectedCat == null) "Elegir categoría"
                                  else selectedCat?.category ?: "Elegir canal"
                Text(
                    headerTitle,
                    Modifier.weight(1f),
                    color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                PickerButton("Quitar canal", Icons.Filled.Close) { onClear() }
                Spacer(Modifier.width(8.dp))
                PickerButton("Cerrar", null) { onClose() }
            }
            // Breadcrumb / instrucción contextual
            val instruction = if (selectedCat == null) {
                "Elige una categoría · OK para entrar"
            } else {
                "OK elige el canal · Atrás regresa a categorías"
            }
            Text(
                instruction,
                Modifier.padding(bottom = 10.dp),
                color = RaidMuted, fontSize = 11.sp
            )

            // Loading takes precedence over the empty check, so an empty list that is still
            // loading shows "Cargando…" and not the no-channels message.
            when {
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Cargando…", color = RaidMuted, fontSize = 14.sp)
                }
                cats.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No hay canales disponibles.", color = RaidMuted, fontSize = 14.sp)
                }
                selectedCat == null -> {
                    // Vista de categorías
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // LazyColumn requires unique keys, so category names must be unique within
                        // cats. The "cat_" and "ch_" prefixes keep category and channel keys
                        // apart.
                        itemsIndexed(cats, key = { _, c -> "cat_${c.category}" }) { index, cat ->
                            CategoryItem(
                                index = index,
                                category = cat,
                                firstFocus = firstFocus,
                                accent = accent,
                                onSelect = { selectedCat = cat },
                            )
                        }
                    }
                }
                else -> {
                    // Vista de canales de la categoría seleccionada
                    val chans = selectedCat?.channels ?: emptyList()
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // Channel ids must be unique within the category, since they form the item
                        // keys.
                        itemsIndexed(chans, key = { _, c -> "ch_${c.id}" }) { index, ch ->
                            ChannelItem(
                                index = index,
                                channel = ch,
                                chFocus = chFocus,
                                accent = accent,
                                onPick = onPick,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CategoryItem(
    index: Int,
    category: LiveCategory,
    firstFocus: FocusRequester,
    accent: Color,
    onSelect: () -> Unit,
) {
    // Focus state is local to each row and drives the background, the side bar and the text
    // weight.
    var focused by remember { mutableStateOf(false) }
    val catName = category.category
    // Null channels count as zero. Then the label is empty and the row shows a chevron in place of
    // a count.
    val channelCount = category.channels?.size ?: 0
    val countLabel = if (channelCount > 0) "$channelCount canales" else ""

    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (focused) accent.copy(alpha = 0.18f) else Color.Transparent,
                RoundedCornerShape(8.dp)
            )
            .then(
                if (index == 0) Modifier.focusRequester(firstFocus)
                else Modifier
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable { onSelect() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Indicador lateral focus
        Box(
            Modifier
                .width(3.dp)
                .height(18.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(if (focused) accent else Color.Transparent)
                .padding(end = 0.dp)
        )
        Spacer(Modifier.width(10.dp))
        Text(
            catName,
            Modifier.weight(1f),
            color = if (focused) Color.White else Color(0xFFCCCCDD),
            fontSize = 13.sp,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal
        )
        // The chevron appears only when the count is zero or the channel list is null.
        if (countLabel.isNotEmpty()) {
            Spacer(Modifier.width(8.dp))
            Text(countLabel, color = RaidMuted, fontSize = 11.sp)
        } else {
            Spacer(Modifier.width(8.dp))
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = "Entrar",
                tint = if (focused) accent else RaidMuted,
                modifier = Modifier.size(16.dp)
            )
        }
    }
}

@Composable
private fun ChannelItem(
    index: Int,
    channel: Channel,
    chFocus: FocusRequester,
    accent: Color,
    onPick: (Channel) -> Unit,
) {
    var focused by remember { mutableStateOf(false) }

    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (focused) accent.copy(alpha = 0.18f) else Color.Transparent,
                RoundedCornerShape(8.dp)
            )
            .then(
                if (index == 0) Modifier.focusRequester(chFocus)
                else Modifier
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable { onPick(channel) }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Indicador lateral focus
        Box(
            Modifier
                .width(3.dp)
                .height(18.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(if (focused) accent else Color.Transparent)
        )
        Spacer(Modifier.width(10.dp))
        // Channel names can wrap to two lines before they are ellipsized, unlike category names,
        // which have no line limit.
        Text(
            channel.displayName,
            Modifier.weight(1f),
            color = if (focused) Color.White else Color(0xFFCCCCDD),
            fontSize = 12.sp,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
