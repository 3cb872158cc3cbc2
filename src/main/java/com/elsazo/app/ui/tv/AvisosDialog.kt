/*
 * Shows a TV dialog that lists announcements and closes through a single focusable confirm button.
 * Each row has a colored side bar chosen by avisoColor, plus an optional image, an optional title
 * and a body. While the dialog is in composition it keeps OverlayState.noticeVisible set to true,
 * and it clears the flag when the dialog is disposed. Focus moves to the button only when
 * OverlayState.updateVisible is false, after a short delay.
 */
package com.elsazo.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.Announcement
import com.elsazo.app.ui.OverlayState
import com.elsazo.app.ui.theme.raidMuted
import com.elsazo.app.ui.theme.raidSurface
import kotlinx.coroutines.delay

// Color semantico del aviso segun su tipo (el resto usa el accent del branding)
private fun avisoColor(type: String, accent: Color): Color = when (type) {
    "info"    -> accent
    "success" -> Color(0xFF2CE86A)
    "warning" -> Color(0xFFF5B83D)
    "danger"  -> Color(0xFFE2483A)
    else      -> accent
}

/**
 * For the types "info" and "success", and for any unrecognized type, avisoColor returns the
 * branding accent. For example, "warning" gives amber and "promo" falls back to the accent.
 */
@Composable
fun AvisosDialog(
    items: List<Announcement>,
    onDismiss: () -> Unit,
) {
    val branding = ServiceLocator.branding
    val accent = branding.accent
    // The requester is remembered, so it survives recompositions. It only works after the button
    // below attaches it through focusRequester.
    val okFocus = remember { FocusRequester() }

    // Marca el aviso como visible mientras el diálogo está compuesto.
    DisposableEffect(Unit) {
        OverlayState.noticeVisible = true
        // Setting the flag and clearing it on dispose go together, so the flag cannot stay true
        // after the dialog leaves composition.
        onDispose { OverlayState.noticeVisible = false }
    }

    // Si no hay diálogo de actualización visible, esperamos un poco y
    // pedimos foco al botón.
    LaunchedEffect(OverlayState.updateVisible) {
        // The effect is keyed on updateVisible. It restarts whenever that value changes between
        // compositions, and it does nothing while the update dialog is shown.
        if (!OverlayState.updateVisible) {
            // If the key changes during these 160 ms, the coroutine is cancelled and no focus
            // request is made.
            delay(160)
            // requestFocus throws if the requester is not attached yet. runCatching swallows that
            // failure, and focus simply stays where it was.
            runCatching { okFocus.requestFocus() }
        }
    }

    // Back and outside-tap dismissal call the same onDismiss as the button.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .background(raidSurface, RoundedCornerShape(16.dp))
                .padding(24.dp),
        ) {
            Text("Avisos", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(14.dp))

            // Lista desplazable de avisos (con imagen opcional por aviso)
            Column(
                modifier = Modifier
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // With an empty list, only the header, the spacer and the button are shown. Any
                // height beyond 380dp scrolls.
                items.forEach { a ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The bar is 4dp wide and at least 38dp tall. It tries to fill the row's
                        // height, and its color follows the announcement's type.
                        Box(
                            Modifier
                                .width(4.dp)
                                .heightIn(min = 38.dp)
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(2.dp))
                                .background(avisoColor(a.type, accent)),
                        )
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) gives the text column all the width left after the 4dp bar
                        // and the 12dp gap.
                        Column(modifier = Modifier.weight(1f)) {
                            // Imagen opcional: se omite si no hay
                            val img = a.image
                            // A null or blank image URL skips both the image and its 8dp spacer,
                            // so the text starts at the top.
                            if (!img.isNullOrBlank()) {
                                AsyncImage(
                                    model = img,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(10.dp)),
                                    contentScale = ContentScale.FillWidth,
                                )
                                Spacer(Modifier.height(8.dp))
                            }
                            // The title is optional and is skipped when it is null or blank.
                            if (!a.title.isNullOrBlank()) {
                                Text(
                                    a.title,
                                    color = Color.White,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            // A blank body is skipped, so a row with no image, title or body shows
                            // only its colored bar.
                            if (a.body.isNotBlank()) {
                                Text(
                                    a.body,
                                    color = raidMuted,
                                    fontSize = 13.sp,
                                    modifier = Modifier.padding(top = 3.dp),
                                )
                            }
                        }
                    }
                }
            }

            // The button is right-aligned under the list and uses the accent as its background.
            Spacer(Modifier.height(18.dp))
            // DPad-focusable "OK"
            Box(
                modifier = Modifier
                    .align(Alignment.End)
                    .background(accent, RoundedCornerShape(10.dp))
                    .focusRequester(okFocus)
                    .tvClickable(
                        RoundedCornerShape(10.dp),
                        onClick = onDismiss,
                    )
                    .padding(horizontal = 26.dp, vertical = 12.dp),
            ) {
                Text("Entendido", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
