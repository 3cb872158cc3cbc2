/*
 * Shows a cast icon that, when tapped, starts device discovery through CastSender and opens a
 * dialog listing the devices found. Tapping a device sends the command in a coroutine and reports
 * the result in a toast. The local open flag controls the dialog. Discovery is stopped whenever
 * the dialog closes: on dismissal, on choosing a device, or when the dialog leaves composition.
 */
package com.elsazo.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.CastCommand
import com.elsazo.app.core.CastSender
import kotlinx.coroutines.launch

/**
 * Botón "Reproducir en TV": descubre dispositivos con ElsaZo en la red y
 * les manda el [command] mediante [CastSender].
 *
 * Es un no-op si [command] es null.
 */
@Composable
fun CastButton(
    command: CastCommand?,
    tint: Color = Color.White,
    modifier: Modifier = Modifier,
) {
    // Returning before any remember call means a null command draws nothing and keeps no state, so
    // a later non-null command starts with the dialog closed.
    if (command == null) return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set only by the icon tap; cleared by dismissal or by choosing a device.
    var open by remember { mutableStateOf(false) }

    Icon(
        Icons.Filled.Cast,
        contentDescription = "Reproducir en TV",
        modifier = modifier
            .size(26.dp)
            .clickable {
                // Discovery starts on the tap rather than when the dialog appears, so each
                // reopening after a dismissal starts it again.
                open = true
                CastSender.startDiscovery(ctx)
            },
        tint = tint,
    )

    if (open) {
        // Discovery also stops when the dialog leaves composition while open (the command turned
        // null or the button left the screen).
        DisposableEffect(Unit) { onDispose { CastSender.stopDiscovery() } }
        // Clearing open also removes the DisposableEffect above, whose onDispose calls
        // stopDiscovery once more.
        Dialog(onDismissRequest = { open = false; CastSender.stopDiscovery() }) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF14161C), RoundedCornerShape(16.dp))
                    .padding(20.dp),
            ) {
                Text("Reproducir en TV", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text("Dispositivos con ElsaZo en tu red", color = Color(0xFF9B9BA8), fontSize = 12.sp)
                Spacer(Modifier.height(14.dp))

                // The list is read from CastSender during composition; while it is empty, a
                // searching message replaces the rows so the dialog is never blank.
                val devices = CastSender.devices
                if (devices.isEmpty()) {
                    Text("Buscando dispositivos…", color = Color(0xFF9B9BA8), fontSize = 14.sp,
                        modifier = Modifier.padding(vertical = 10.dp))
                } else {
                    devices.forEach { dev ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The send runs in the button's remembered scope, not the
                                    // dialog's, so it keeps running after the dialog closes below.
                                    // It is cancelled only if CastButton itself leaves
                                    // composition. A false result gives the generic failure toast.
                                    scope.launch {
                                        val ok = CastSender.send(dev, command)
                                        Toast.makeText(
                                            ctx,
                                            if (ok) "Enviado a ${dev.name}" else "No se pudo enviar",
                                            Toast.LENGTH_SHORT,
                                        ).show()
                                    }
                                    // The dialog closes and discovery stops at once, without
                                    // waiting for the send result.
                                    open = false
                                    CastSender.stopDiscovery()
                                }
                                .padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // This icon is decorative (no content description), so accessibility
                            // services read only the device name. Its tint comes from the app
                            // branding accent.
                            Icon(Icons.Filled.Cast, contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = ServiceLocator.branding.accent)
                            Spacer(Modifier.width(12.dp))
                            Text(dev.name, color = Color.White, fontSize = 15.sp)
                        }
                    }
                }
            }
        }
    }
}
