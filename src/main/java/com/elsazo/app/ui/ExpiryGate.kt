/*
 * Shows a one-button dialog when the signed-in account's expiry is near or past, using the token
 * store, branding texts and the session's lapse flag. It renders nothing when no one is signed in,
 * no expiry is set, or the expiry lies beyond the warning window.
 */
package com.elsazo.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.elsazo.app.core.SessionState

@Composable
fun ExpiryGate() {
    val tokens = com.elsazo.app.ServiceLocator.tokenStore
    val b = com.elsazo.app.ServiceLocator.branding
    // Only gate an actually signed-in account.
    if (!tokens.isLoggedIn()) return
    val exp = tokens.expDate       // unix seconds
    if (exp <= 0L) return

    val ms = 86_400_000L
    val msLeft = exp * 1_000L - System.currentTimeMillis()
    // Expired either by the local timestamp or by the server-flagged lapse.
    val expired = msLeft <= 0 || SessionState.accountExpired
    // Rounds up to whole days: 25 hours left gives (90,000,000 + 86,399,999) / 86,400,000 = 2.
    val daysLeft = if (expired) 0 else ((msLeft + ms - 1) / ms).toInt()
    val warn = !expired && daysLeft <= b.expiryWarnDays && daysLeft >= 1
    if (!expired && !warn) return

    // Keyed on expired and daysLeft, so a dismissal is forgotten and the dialog returns once
    // either value changes.
    var dismissed by remember(expired, daysLeft) { mutableStateOf(false) }
    if (dismissed) return

    val title = if (expired) b.expiredTitle else b.expiryWarnTitle
    val body = if (expired) b.expiredMessage
               else b.expiryWarnMessage +
                    "\n\nTe queda" + (if (daysLeft == 1) " 1 día." else "n $daysLeft días.")

    AlertDialog(
        onDismissRequest = { dismissed = true },
        confirmButton = { TextButton(onClick = { dismissed = true }) { Text("OK") } },
        title = { Text(title) },
        text = { Text(body) },
    )
}
