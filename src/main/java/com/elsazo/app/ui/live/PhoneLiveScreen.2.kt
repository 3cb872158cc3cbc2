package com.elsazo.app.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.Channel

// Applies the chosen resize mode and closes the aspect picker.
private fun resizeModeSelected(i: Int, resize: MutableState<Int>, showAspect: MutableState<Boolean>) { resize.value = i; ServiceLocator.playback.setResizeMode(i); showAspect.value = false }

/** Panel de categorías. */
@Composable
private fun CategoriesPane(
    names: List<String>, selected: Int, accent: Color, onBack: () -> Unit, modifier: Modifier, onPick: (Int) -> Unit
) {
    // 25% black darkens whatever lies behind the pane.
    LazyColumn(modifier = modifier.background(Color.Black.copy(alpha = 0.25f))) {
        // The back row always comes first, so lazy row positions run one ahead of category
        // indexes.
        item { categoryBackItem(onBack) }
        // Each row gets its index into names, which the back row does not shift.
        items(names.size) { i -> categoryItem(names, i, selected, accent, onPick) }
    }
}

/** Panel de canales. */
@Composable
private fun ChannelsPane(
    title: String, channels: List<Channel>, currentId: Int?, accent: Color, modifier: Modifier, onPick: (Channel) -> Unit
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // One ellipsized line keeps the header's height fixed; an empty list shows "0 canales".
        Text(
            "$title · ${channels.size} canales",
            color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
            modifier = Modifier.fillMaxWidth().padding(12.dp)
        )
        // The list gets only the height left under the header, so it scrolls rather than growing.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(channels.size) { i -> channelItem(channels, i, currentId, onPick) }
        }
    }
}
