/*
 * Draws a rounded, brand-accented refresh action whose click reaches onClick only while refreshing
 * is false, and which swaps its icon and label for a white spinner and fixed progress text while
 * refreshing is true. Colors come from ServiceLocator.branding; the caller owns the refreshing
 * flag.
 */
package com.elsazo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.tv.tvClickable

/**
 * The shared “Actualizar” action — brand‑accented so it matches the rest of the app,
 * and ignoring clicks with a spinner + “Actualizando…” while a refresh runs.
 */
@Composable
fun RefreshButton(
    refreshing: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Actualizar",
) {
    val b = ServiceLocator.branding
    // One shape feeds both clip and tvClickable, so the fill and the focus border share the same
    // 9dp corners.
    val shape = RoundedCornerShape(9.dp)
    // Clip comes before background so the fill stays inside the rounded corners, and padding comes
    // after the click modifier so the padded area is also clickable.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .clip(shape)
            .background(b.accent)
            .tvClickable(shape = shape, borderColor = b.outline, onClick = { if (!refreshing) onClick() })
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        // This branch ignores label, so a custom label shows only when idle.
        if (refreshing) {
            CircularProgressIndicator(modifier = Modifier.size(15.dp), color = Color.White, strokeWidth = 2.dp)
            Spacer(Modifier.width(7.dp))
            Text("Actualizando…", color = Color.White, fontSize = 13.sp)
        } else {
            Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
            Spacer(Modifier.width(6.dp))
            Text(label, color = Color.White, fontSize = 13.sp)
        }
    }
}
