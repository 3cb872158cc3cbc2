/*
 * Shows a full-screen dimmed backdrop with a centred modal that holds a message and a row of two
 * buttons, then hands the choice to the caller through the onCancel and onExit callbacks. When the
 * overlay enters composition it moves focus to the cancel button. Each button keeps its own focus
 * flag, and that flag drives its scale, shadow, fill, border and text style.
 */
package com.elsazo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsazo.app.ui.theme.RaidRed
import com.elsazo.app.ui.theme.RaidSurface2
import kotlinx.coroutines.delay

@Composable
fun ExitConfirmOverlay(onCancel: () -> Unit, onExit: () -> Unit,
                       message: String = "¿Desea salir de la aplicación?",
                       confirmText: String = "Salir") {
    val cancelFr = remember { FocusRequester() }
    // Keyed on Unit, so it runs once each time the overlay enters composition. The requester may
    // not be attached on the first frame, and runCatching absorbs the failed request. Focus is
    // tried at about 0, 70, 140 and 210 ms.
    LaunchedEffect(Unit) { repeat(4) { runCatching { cancelFr.requestFocus() }; delay(70) } }

    // Backdrop
    Box(Modifier.fillMaxSize().background(Color(0xCC07090A)), contentAlignment = Alignment.Center) {

        // ── Modal: título + botones en fila horizontal ──────────────────────
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(RaidSurface2)
                .padding(horizontal = 36.dp, vertical = 30.dp),
        ) {
            Text(message,
                color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(22.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only Cancel is given the requester, so Cancel is the default choice. The exit
                // button gets null and can only gain focus by moving to it.
                Btn("Cancelar", Color(0xFF2E9E7E), cancelFr, onCancel)
                Btn(confirmText, RaidRed, null, onExit)
            }
        }
    }
}

@Composable
private fun Btn(text: String, bg: Color, fr: FocusRequester?, onClick: () -> Unit) {
    // This flag is local to each button and is set only by onFocusChanged below.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged sits before focusable so it reports that node's focus. Padding comes last, so
    // the inset lies inside the fill and border.
    Box(
        Modifier
            .then(if (fr != null) Modifier.focusRequester(fr) else Modifier)
            .scale(if (focused) 1.08f else 1f)
            .shadow(if (focused) 14.dp else 0.dp, RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp))
            .background(if (focused) bg else bg.copy(alpha = 0.30f))
            .border(if (focused) 3.dp else 1.dp,
                    if (focused) Color.White else Color.White.copy(alpha = 0.15f),
                    RoundedCornerShape(10.dp))
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 30.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        // When unfocused, the text drops to 75% white and medium weight.
        Text(text,
            color = if (focused) Color.White else Color.White.copy(alpha = 0.75f),
            fontSize = 16.sp,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Medium)
    }
}
