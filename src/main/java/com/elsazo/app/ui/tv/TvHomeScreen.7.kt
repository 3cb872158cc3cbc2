package com.elsazo.app.ui.tv

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.elsazo.app.ServiceLocator
import com.elsazo.app.ui.theme.raidRed

/**
 * The caller's modifier is applied to the tile box, not to the column that also holds the label
 * beneath it.
 */
@Composable
private fun MenuTile(
    label: String,
    icon: ImageVector,
    live: Boolean,
    pin: Boolean = false,
    big: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Starts unfocused and is only updated by onFocusChanged, so zoom, border and label emphasis
    // all follow D-pad focus.
    var focused by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(
        targetValue = if (focused) 1.14f else 1f,
        animationSpec = spring(stiffness = Spring.StiffnessMedium),
        label = "tileZoom",
    )
    val shape = RoundedCornerShape(14.dp)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Scale is drawn without changing the measured size, so a focused tile grows 14% past its
        // slot. zIndex raises it in draw order, and onFocusChanged must come before clickable to
        // see that node's focus.
        Box(
            modifier = modifier
                .zIndex(if (focused) 1f else 0f)
                .scale(scale)
                .size(if (big) 176.dp else 132.dp, if (big) 176.dp else 146.dp)
                .background(ServiceLocator.branding.tileColor, shape)
                .border(
                    width = if (focused) 3.dp else 1.dp,
                    color = if (focused) ServiceLocator.branding.outline else Color.White.copy(alpha = 0.14f),
                    shape = shape,
                )
                .onFocusChanged { focused = it.isFocused }
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The label below names the tile, so the icon has no content description.
            Icon(
                icon,
                contentDescription = null,
                tint = ServiceLocator.branding.iconColor,
                modifier = Modifier.size(if (big) 58.dp else 46.dp),
            )
            if (live) {
                Text(
                    "EN VIVO",
                    color = LiveGreen,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 10.dp),
                )
            }
            // This badge sits at the top end and the live badge at top center, so both can show at
            // once.
            if (pin) {
                Text(
                    "+18",
                    color = raidRed,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 9.dp, end = 10.dp),
                )
            }
        }
        // A fixed locale keeps the uppercased label the same whatever the device locale is.
        Text(
            label.uppercase(ES),
            color = if (focused) ServiceLocator.branding.textColor else ServiceLocator.branding.textColor.copy(alpha = 0.62f),
            fontSize = 13.sp,
            fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.padding(top = 9.dp),
        )
    }
}
