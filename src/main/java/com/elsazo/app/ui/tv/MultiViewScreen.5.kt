package com.elsazo.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// A focusable row that tints its background when focused and runs onClick when pressed.
@Composable
private fun PickRow(
    modifier: Modifier = Modifier,
    accent: Color,
    onClick: () -> Unit,
    content: @Composable RowScope.(isFocused: Boolean) -> Unit
) {
    // This one flag drives both the tint and the content lambda. It starts false, so a row draws
    // unfocused until focus arrives.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged sits before clickable so it sees the focus that clickable adds. Clip comes
    // before background so the tint gets rounded corners, and padding comes last so the tint
    // covers the padded area.
    Row(
        modifier = modifier.fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) accent.copy(alpha = 0.28f) else Color.Transparent)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = { onClick() })
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Content gets the same flag, so it can restyle itself in step with the tint.
        content(focused)
    }
}
