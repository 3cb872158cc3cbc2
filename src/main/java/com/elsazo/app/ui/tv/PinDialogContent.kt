package com.elsazo.app.ui.tv

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Save button for the PIN change dialog; the dialog state is passed in as MutableState holders
 * owned by the caller.
 */
@Composable
private fun PinDialogContent(vm: SettingsViewModel, onDismiss: () -> Unit, localErr: androidx.compose.runtime.MutableState<String?>, p1: androidx.compose.runtime.MutableState<String>, p2: androidx.compose.runtime.MutableState<String>, current: androidx.compose.runtime.MutableState<String>) {
    // Mismatch is checked before length; the dialog closes only when changePin reports success,
    // and the button stays disabled while pinBusy.
    TextButton(
        onClick = {
            localErr.value = null
            if (p1.value != p2.value) { localErr.value = "Los PIN no coinciden"; return@TextButton }
            if (p1.value.length < 4) { localErr.value = "El PIN debe tener de 4 a 8 dígitos"; return@TextButton }
            vm.changePin(current.value, p1.value) { ok -> if (ok) onDismiss() }
        },
        enabled = !vm.pinBusy
    ) { Text("Guardar") }
}
