/*
 * Shows a full-screen update prompt when the backend reports a build newer than the hardcoded 253
 * / "2.7.3". UpdateGate registers the device, queries appUpdate, copies the reply into remembered
 * state, and reports its checking and visibility flags to OverlayState. Pressing the primary
 * button sets progress to 0. That flips the key of the last effect, which downloads on the IO
 * dispatcher, streams the fraction back into progress and passes the file to Updater.install. On
 * failure it sets dlError, which shows a retry button. UpdateButtons and GateBtn draw the choices,
 * and the primary button keeps requesting focus until it gets it.
 */
package com.elsazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.Updater
import com.elsazo.app.data.Outcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun UpdateGate() {
    val ctx = LocalContext.current

    // ── Estado propio de esta app ───────────────────────────────────────────
    var show by remember { mutableStateOf(false) }
    var urlState by remember { mutableStateOf<String?>(null) }
    var shaState by remember { mutableStateOf<String?>(null) }
    var targetCode by remember { mutableStateOf(0) }
    var mandatory by remember { mutableStateOf(false) }
    var targetName by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }

    // null = sin descarga · 0..1 = fracción descargada
    var progress by remember { mutableStateOf<Float?>(null) }
    var dlError by remember { mutableStateOf(false) }

    // ── Registrar la build actual y consultar si hay una más nueva ──────────
    LaunchedEffect(Unit) {
        // The guard runs alongside the check and is cancelled once appUpdate has returned, whether
        // or not an update was found.
        val guard = launch { updateGuard() }
        Updater.cleanup(ctx)
        // A failed registration is swallowed, so the update query still runs. appUpdate itself is
        // not wrapped.
        runCatching { ServiceLocator.repository.registerDevice(253, "2.7.3") }

        val res = ServiceLocator.repository.appUpdate()
        if (res is Outcome.Ok) {
            val r = res.data
            val remote = r.versionCode
            val skip = ServiceLocator.playback.skippedUpdateCode
            // A blank url or a code not above 253 never shows the dialog. For example, a remote
            // code of 253 stays hidden.
            if (remote > 253 && !r.url.isNullOrBlank()) {
                // A dismissed code stays hidden only if the update is optional. With remote 260
                // and skip 260, the dialog shows only when mandatory is true.
                if (r.mandatory || remote != skip) {
                    targetCode = remote
                    targetName = r.versionName.orEmpty()
                    notes = r.notes.orEmpty()
                    mandatory = r.mandatory
                    urlState = r.url
                    shaState = r.sha
                    show = true
                }
            }
        }
        guard.cancel()
        // This is reached on both paths, so the checking flag clears even when no dialog appears.
        OverlayState.updateChecking = false
    }

    // ── Informar al overlay si el diálogo está en pantalla ──
    DisposableEffect(show) {
        OverlayState.updateVisible = show
        onDispose { OverlayState.updateVisible = false }
    }

    // Everything below, including the download effect, leaves composition while hidden. Hiding the
    // dialog therefore cancels any coroutine launched below.
    if (!show) return

    // ── Capa que cubre la pantalla y toma el foco del control remoto (con reintentos) ──
    val gateFocus = remember { FocusRequester() }
    // This retries up to 8 times, waiting one frame and then 60 ms each time, because the
    // requester may not be attached on the first frame. Exceptions from requestFocus are ignored.
    LaunchedEffect(show) {
        if (show) {
            repeat(8) {
                withFrameNanos {}
                runCatching { gateFocus.requestFocus() }
                delay(60)
            }
        }
    }

    // The full-screen layer is itself a focus target, so the remote's focus moves onto the overlay
    // instead of staying on the content beneath it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xE607090A))
            .focusRequester(gateFocus)
            .focusGroup()
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .fillMaxWidth(0.86f)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF14161C))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Actualización disponible",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            // A blank versionName falls back to the numeric code. For example, name "" with code
            // 260 shows "Versión 260".
            Text(
                "Versión ${targetName.ifBlank { targetCode.toString() }}  ·  tienes 2.7.3",
                color = Color(0xFF9B9BA8),
                fontSize = 12.sp,
            )
            if (notes.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(notes, color = Color.White, fontSize = 14.sp)
            }
            Spacer(Modifier.height(18.dp))

            // dlError is checked first. After a failure progress is already null, so the error
            // branch and the retry button show.
            when {
                dlError -> {
                    Text("No se pudo descargar la actualización.", color = Color(0xFFFF7A7A), fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    // Retry clears the error and sets progress to 0. That turns the download
                    // effect's key back to true and restarts the download.
                    UpdateButtons(mandatory, "Reintentar", {
                        dlError = false
                        progress = 0f
                    }) {
                        // Storing targetCode makes a later check returning the same optional code
                        // skip the dialog.
                        ServiceLocator.playback.skippedUpdateCode = targetCode
                        show = false
                    }
                }
                progress != null -> {
                    val p = progress ?: 0f
                    // The percentage is truncated, not rounded. For example, p = 0.437 shows 43%.
                    Text("Descargando… ${(p * 100).toInt()}%", color = Color.White, fontSize = 14.sp)
                    Spacer(Modifier.height(10.dp))
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(5.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(Color.White.copy(alpha = 0.15f)),
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth(p.coerceIn(0f, 1f))
                                .height(5.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(ServiceLocator.branding.accent),
                        )
                    }
                }
                else -> {
                    UpdateButtons(mandatory, "Actualizar", {
                        progress = 0f
                    }) {
                        ServiceLocator.playback.skippedUpdateCode = targetCode
                        show = false
                    }
                }
            }
        }
    }

    // ── Descarga + instalador del sistema ───────────────────────────────────
    LaunchedEffect(progress != null && !dlError) {
        if (progress != null && !dlError) {
            val u = urlState ?: return@LaunchedEffect
            val file = withContext(Dispatchers.IO) {
                // Exceptions become null, so a thrown download and a false install both end in the
                // same error state.
                runCatching { Updater.download(ctx, u, targetCode, shaState) { p -> progress = p } }.getOrNull()
            }
            // Setting progress to null flips the key to false. The next Retry can then flip it
            // back to true and relaunch the effect.
            if (file == null || !Updater.install(ctx, file)) {
                dlError = true
                progress = null
            }
        }
    }
}

@Composable
private fun UpdateButtons(mandatory: Boolean, primaryText: String, onPrimary: () -> Unit, onDismiss: () -> Unit) {
    // El botón principal recibe el foco automáticamente.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // A mandatory update leaves only the primary button, so the dialog cannot be dismissed.
        if (!mandatory) GateBtn("Ahora no", Color(0xFF2A2D36), onDismiss)
        // Each branch of the when calls UpdateButtons from a different position. "Reintentar" and
        // "Actualizar" therefore get separate requesters and each runs its own auto-focus loop.
        val pf = remember { FocusRequester() }
        GateBtn(primaryText, ServiceLocator.branding.accent, onPrimary, focus = pf)
    }
}

@Composable
private fun GateBtn(text: String, bg: Color, onClick: () -> Unit, focus: FocusRequester? = null) {
    // focused is updated by onFocusChanged. It drives the scale and colours and also ends the
    // retry loop below.
    var focused by remember { mutableStateOf(false) }
    // Auto-foco con reintentos: se insiste hasta tomarlo o hasta rendirse.
    if (focus != null) {
        LaunchedEffect(focus) {
            var intentos = 0
            // There are at most 25 attempts of one frame plus 70 ms each, roughly 1.75 s in total.
            // The loop stops early once focused reads true.
            while (!focused && intentos < 25) {
                withFrameNanos {}
                runCatching { focus.requestFocus() }
                intentos++
                delay(70)
            }
        }
    }
    val shape = RoundedCornerShape(10.dp)
    Box(
        (if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .scale(if (focused) 1.06f else 1f)
            .clip(shape)
            .background(if (focused) Color.White else bg)
            .border(if (focused) 3.dp else 1.dp, if (focused) Color.White else Color.White.copy(alpha = 0.15f), shape)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 26.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text turns black when focused because the background turns white.
        Text(text, color = if (focused) Color.Black else Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
