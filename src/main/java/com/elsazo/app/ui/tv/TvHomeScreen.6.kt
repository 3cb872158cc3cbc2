package com.elsazo.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsazo.app.ui.theme.RaidRed

// Sidebar row with an icon, a label and an optional live tag; highlights while focused.
@Composable
private fun SideItem(label: String, icon: ImageVector, live: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Siempre seleccionable con el D-pad; pintado solo cuando ganó el foco.
    var focused by remember { mutableStateOf(false) }
    // Focused rows get a 20%-alpha RaidRed tint; unfocused rows show no background.
    val bg = if (focused) RaidRed.copy(alpha = 0.20f) else Color.Transparent
    // One shape serves both the clip and tvClickable, so their outlines match.
    val shape = RoundedCornerShape(10.dp)
    // Order matters: the outer padding sits outside the clip so gaps between rows stay untinted,
    // and clip precedes background so the highlight gets rounded corners. onFocusChanged comes
    // before focusable so it sees that node's focus.
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 3.dp)
            .clip(shape).background(bg)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .tvClickable(shape) { onClick() }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no description because the label beside it names the row.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = if (focused) Color.White else Color(0xFFB9A9AD))
        Spacer(Modifier.width(12.dp))
        // maxLines = 1 keeps every row the same height whatever the label length.
        Text(label, color = if (focused) Color.White else Color(0xFFB9A9AD), fontSize = 14.sp, fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
        if (live) { Spacer(Modifier.width(8.dp)); Text("EN VIVO", color = LiveGreen, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
    }
}
