package com.elsazo.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsazo.app.data.api.LiveCategory
import com.elsazo.app.ui.theme.raidMuted

private fun channelPickerSelected(state: MutableState<LiveCategory?>): LiveCategory? = state.value

private fun channelPickerSelect(state: MutableState<LiveCategory?>, category: LiveCategory?) {
    state.value = category
}

// Back first leaves the open category, and only closes the picker from the category list.
private fun channelPickerBack(onClose: () -> Unit, selectedCat: MutableState<LiveCategory?>) {
    if (channelPickerSelected(selectedCat) != null) {
        channelPickerSelect(selectedCat, null)
    } else {
        onClose()
    }
}

@Composable
private fun PickerButton(label: String, icon: ImageVector?, onClick: () -> Unit) {
    // Drives the lighter background so the focused button stands out during D-pad navigation;
    // starts unfocused.
    var focused by remember { mutableStateOf(false) }
    // clip comes first so the background and click ripple stay inside the rounded corners.
    // onFocusChanged sits before clickable so it sees the focus that clickable gives the row.
    Row(
        Modifier.clip(RoundedCornerShape(8.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
            .background(if (focused) Color(0xFF26332E) else Color(0xFF1A2320))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon, the spacer is skipped too, so the label starts right at the padding.
        if (icon != null) {
            // The label beside it already names the button, so the icon has no description.
            Icon(icon, contentDescription = null, Modifier.size(15.dp), tint = raidMuted)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = Color.White, fontSize = 13.sp)
    }
}
