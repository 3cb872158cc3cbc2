/*
 * Builds the settings screen as one scrolling column of labelled rows, grouped under section
 * headers. Account rows and the PIN flow read SettingsViewModel, and playback rows are PrefCycle
 * rows bound by property reference to ServiceLocator.playback, so each click writes the new value
 * at once. The PIN dialog opens through a local flag. Its save button checks the input locally,
 * then calls vm.changePin, and the dialog closes only when that reports success. Home layout goes
 * through HomePref, device mode is read from tokenStore, and device form, speed test and logout
 * are handed to the caller's callbacks.
 */
package com.elsazo.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elsazo.app.ServiceLocator
import com.elsazo.app.core.PlaybackPrefs
import com.elsazo.app.data.HOME_LAYOUT_COUNT
import com.elsazo.app.ui.HomePref
import com.elsazo.app.ui.theme.RaidBg
import com.elsazo.app.ui.theme.RaidMuted
import com.elsazo.app.ui.theme.RaidRed
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.reflect.KMutableProperty0

/**
 * Ajustes: cuenta, PIN parental, preferencias de reproducción, diseño del Inicio,
 * tipo de dispositivo, prueba de velocidad y cierre de sesión.
 */
@Composable
fun TvSettingsScreen(onLogout: () -> Unit, onChangeForm: () -> Unit, onSpeedTest: () -> Unit) {
    // viewModel() ties SettingsViewModel to the nearest ViewModelStoreOwner, so the same instance
    // is returned on every recomposition. It supplies the username, expDate, server, hasUserPin,
    // pinMsg and pinBusy used below.
    val vm: SettingsViewModel = viewModel()
    // Shared playback preferences: PrefCycle rows get references to its properties and write
    // through them, so other screens read whatever was last chosen here.
    val p = ServiceLocator.playback
    // Remembered flag. When true, PinDialog is composed at the end of this function, outside the
    // scroll column, and the dialog's dismiss callback sets it back to false.
    var pinDialog by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(RaidBg).padding(horizontal = 46.dp, vertical = 28.dp)) {
        TvTopBar("Ajustes")
        // weight(1f) gives the scrolling list only the height left under the top bar, so the rows
        // scroll while the bar stays fixed.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SettingsHeader("Cuenta")
            // A null username is shown as a dash.
            SettingsRow("Usuario", vm.username ?: "—")
            // expDate va en segundos unix; 0 = sin vencimiento.
            SettingsRow("Vence", if (vm.expDate > 0) SimpleDateFormat("dd/MM/yyyy", ES).format(Date(vm.expDate * 1000)) else "Sin vencimiento")
            SettingsRow("Servidor", vm.server)

            SettingsHeader("Control parental")
            // Clearing pinMsg before opening keeps an earlier server message out of the dialog's
            // error line, which falls back to vm.pinMsg. The row itself only says whether a user
            // PIN is set.
            SettingsRow("PIN +18", if (vm.hasUserPin) "Configurado" else "Sin PIN") { vm.pinMsg = null; pinDialog = true }
            // The same message is shown under the row, so a result stays visible after the dialog
            // closes.
            vm.pinMsg?.let { Text(it, color = RaidMuted, fontSize = 13.sp) }

            SettingsHeader("Reproducción")
            // Each PrefCycle takes the property, a step function from the current value to the
            // next, and a label function. Audio and subtitles step through their own option lists.
            PrefCycle("Audio", p::audioLang, { PlaybackPrefs.nextColor(PlaybackPrefs.AUDIO_OPTIONS, it) }, PlaybackPrefs::audioLabel)
            PrefCycle("Subtítulos", p::subLang, { PlaybackPrefs.nextColor(PlaybackPrefs.SUB_OPTIONS, it) }, PlaybackPrefs::subLabel)
            // 6..20 en pasos de 1; después de 20 vuelve a 6.
            PrefCycle("Tamaño de subtítulos", p::subSizeNum,
                { if (it >= PlaybackPrefs.SUB_SIZE_MAX) PlaybackPrefs.SUB_SIZE_MIN else it + 1 }, { "$it" })
            // The colour rows pass the same palette to both nextColor and colorLabel, so the label
            // is looked up in the list the value was cycled through.
            PrefCycle("Color de subtítulos", p::subTextColor, { PlaybackPrefs.nextColor(PlaybackPrefs.SUB_TEXT_COLORS, it) },
                { PlaybackPrefs.colorLabel(PlaybackPrefs.SUB_TEXT_COLORS, it) })
            PrefCycle("Fondo de subtítulos", p::subBgColor, { PlaybackPrefs.nextColor(PlaybackPrefs.SUB_BG_COLORS, it) },
                { PlaybackPrefs.colorLabel(PlaybackPrefs.SUB_BG_COLORS, it) })
            // Image, buffer, decoder and surface each use a dedicated next/label pair from
            // PlaybackPrefs.
            PrefCycle("Imagen", p::resizeMode, PlaybackPrefs::nextResize, PlaybackPrefs::resizeLabel)
            PrefCycle("Búfer (en vivo)", p::bufferProfile, PlaybackPrefs::nextBuffer, PlaybackPrefs::bufferLabel)
            PrefCycle("Decodificación", p::decoderMode, PlaybackPrefs::nextDecoder, PlaybackPrefs::decoderLabel)
            PrefCycle("Superficie de video", p::videoSurface, PlaybackPrefs::nextSurface, PlaybackPrefs::surfaceLabel)
            // The step is negation, so each click flips the flag. WebScreen reads it when a page
            // is opened.
            PrefCycle("Bloqueo de anuncios web", p::webAdblock, { !it }, { if (it) "Activado" else "Desactivado" })

            SettingsHeader("App")
            // 0 = el diseño del panel; 1..HOME_LAYOUT_COUNT = elegido aquí, en ciclo.
            val layout = HomePref.userLayout
            // The next value wraps modulo HOME_LAYOUT_COUNT + 1. For example, with a count of 3
            // the clicks go 0, 1, 2, 3, then (3 + 1) % 4 = 0, back to the panel's layout.
            SettingsRow("Diseño del Inicio", if (layout == 0) "Del panel" else "Diseño $layout") {
                HomePref.set((layout + 1) % (HOME_LAYOUT_COUNT + 1))
            }
            // Only the exact string "phone" shows the phone label; any other mode value shows TV /
            // Box. Changing it is left to onChangeForm.
            SettingsRow("Tipo de dispositivo", if (ServiceLocator.tokenStore.deviceMode == "phone") "Celular / Tablet" else "TV / Box", onChangeForm)
            // A null value draws the label alone, as for logout below.
            SettingsRow("Prueba de velocidad", null, onSpeedTest)
            SettingsRow("Cerrar sesión", null, onLogout)
        }
    }

    // Composed after the column, so the dialog sits over the screen rather than inside the
    // scrolling list.
    if (pinDialog) PinDialog(vm) { pinDialog = false }
}

/** Diálogo del PIN: el actual, el nuevo y su confirmación. Un PIN nuevo en blanco lo quita. */
@Composable
private fun PinDialog(vm: SettingsViewModel, onDismiss: () -> Unit) {
    // The four holders are remembered inside the dialog, so each opening starts with blank fields
    // and no local error. They are handed to PinSaveButton, which reads them and writes localErr.
    val localErr = remember { mutableStateOf<String?>(null) }
    val newPin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    val current = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { PinSaveButton(vm, onDismiss, localErr, newPin, confirmPin, current) },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text(if (vm.hasUserPin) "Cambiar PIN" else "Crear PIN") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // El servidor pide el PIN que rige (el propio o el del panel); en blanco si no hay ninguno.
                PinField("PIN actual", current)
                // Each field goes through PinField, which keeps only digits and at most eight of
                // them.
                PinField("PIN nuevo", newPin)
                PinField("Confirmar PIN", confirmPin)
                // The hint appears only when a user PIN already exists, because there is nothing
                // to remove otherwise.
                if (vm.hasUserPin) Text("Deja el PIN nuevo en blanco para quitarlo.", fontSize = 12.sp)
                (localErr.value ?: vm.pinMsg)?.let { Text(it, color = RaidRed, fontSize = 13.sp) }
            }
        },
    )
}

/**
 * Keeps digits only and then the first eight. For example, typing "12a3456789" filters to
 * "123456789" and is cut to "12345678". PasswordVisualTransformation only masks the drawn text, so
 * the state still holds the real digits, and the NumberPassword keyboard only asks for digits
 * while the filter is what enforces them.
 */
@Composable
private fun PinField(label: String, state: MutableState<String>) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it.filter(Char::isDigit).take(8) },
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
    )
}

/**
 * Save button for the PIN change dialog; the dialog state is passed in as MutableState holders
 * owned by the caller.
 */
@Composable
private fun PinSaveButton(vm: SettingsViewModel, onDismiss: () -> Unit, localErr: MutableState<String?>, newPin: MutableState<String>, confirmPin: MutableState<String>, current: MutableState<String>) {
    // Mismatch is checked before length; the dialog closes only when changePin reports success,
    // and the button stays disabled while pinBusy. A blank new PIN passes on, to remove the PIN.
    TextButton(
        onClick = {
            localErr.value = null
            if (newPin.value != confirmPin.value) { localErr.value = "Los PIN no coinciden"; return@TextButton }
            if (newPin.value.isNotEmpty() && newPin.value.length < 4) { localErr.value = "El PIN debe tener de 4 a 8 dígitos"; return@TextButton }
            vm.changePin(current.value, newPin.value) { ok -> if (ok) onDismiss() }
        },
        enabled = !vm.pinBusy
    ) { Text("Guardar") }
}

/** Preferencia que cambia en ciclo con cada click y se guarda al momento. */
@Composable
private fun <T> PrefCycle(label: String, pref: KMutableProperty0<T>, next: (T) -> T, show: (T) -> String) {
    // The initial value is read from the property once, when the row first enters composition.
    // After that the local v drives the label, so a change made to the property elsewhere is not
    // picked up while this row stays composed.
    var v by remember { mutableStateOf(pref.get()) }
    // The next value is computed from the local copy, stored for recomposition, and then written
    // to the property. For example, subtitle size 20 becomes 6 and is saved at once.
    SettingsRow(label, show(v)) { v = next(v); pref.set(v) }
}

@Composable
private fun SettingsHeader(title: String) {
    Text(title, color = RaidRed, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 10.dp))
}

// Fila "etiqueta: valor"; con onClick es enfocable y seleccionable.
@Composable
private fun SettingsRow(label: String, value: String?, onClick: (() -> Unit)? = null) {
    // One shape is used for both the background and tvClickable, so the focus styling follows the
    // row's rounded corners.
    val shape = RoundedCornerShape(9.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color(0x4D11201C), shape)
            .then(if (onClick != null) Modifier.tvClickable(shape = shape, focusScale = 1.02f, onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label fill the free width, which pushes the value to the right edge.
        Text(label, color = Color(0xFFB9C2C0), fontSize = 14.sp, modifier = Modifier.weight(1f))
        // A null value leaves the row as a label only, as used for action rows.
        if (value != null) Text(value, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
