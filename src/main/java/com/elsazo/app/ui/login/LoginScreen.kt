/*
 * Renders the login form in one of two layouts, chosen by whether the device reports the leanback
 * (TV) feature: a split art/form screen for TV or a scrolling column for phones. Both layouts read
 * and write username, password, error and loading on LoginViewModel. Both clear the error on every
 * keystroke and pass onLoggedIn to vm.submit, either from the password field's Done key or from
 * the Entrar button. LoginScreen holds the password-visibility flag and the username
 * FocusRequester and passes them down to the chosen layout. BrandingStore supplies the optional
 * background image, welcome text and accent colour.
 */
package com.elsazo.app.ui.login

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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.BrandingStore
import com.elsazo.app.ui.OverlayState
import com.elsazo.app.ui.theme.RaidMuted
import com.elsazo.app.ui.theme.RaidRed
import com.elsazo.app.ui.tv.BrandedLogo
import kotlinx.coroutines.delay

/**
 * Entry composable for the login screen. It decides the layout once, then runs the TV focus loop,
 * which re-runs whenever the overlay-blocking value it is keyed on changes.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit, vm: LoginViewModel = viewModel()) {
    val ctx = LocalContext.current
    // The feature check is remembered, so it is read once per composition lifetime rather than on
    // every recomposition. The choice of layout never changes while the screen is shown.
    val tv = remember {
        ctx.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
    }
    val focusManager = LocalFocusManager.current
    // Kept here rather than inside the fields so the eye-icon toggle state belongs to the screen
    // and survives field recomposition.
    var showPassword by remember { mutableStateOf(false) }
    // Foco inicial en el campo Usuario (solo TV).
    val userFocus = remember { FocusRequester() }
    var userFocused by remember { mutableStateOf(false) }
    // Branding is read from the service locator instead of being a parameter, so both layouts get
    // the same instance.
    val branding = ServiceLocator.branding
    // Reading the value here and using it as the LaunchedEffect key restarts the focus loop each
    // time it changes.
    val overlayBlocking = OverlayState.anyBlocking

    // En TV, pide foco para Usuario unas cuantas veces mientras ambos campos
    // sigan vacíos y ningún overlay bloquee; si hay overlay, suelta el foco.
    LaunchedEffect(overlayBlocking) {
        // Phones never get automatic focus, so the soft keyboard is not forced open on entry.
        if (!tv) return@LaunchedEffect
        // When an overlay is blocking, focus is cleared with force = true so the form does not
        // hold focus underneath it. The effect then ends until the key changes again.
        if (OverlayState.anyBlocking) { focusManager.clearFocus(force = true); return@LaunchedEffect }
        // Example: 12 tries spaced 140 ms apart give up after about 1.7 s, which covers the time
        // the field may need before its FocusRequester is attached.
        repeat(12) {
            // The overlay check is repeated inside the loop because an overlay can appear between
            // tries without this coroutine being restarted first.
            if (OverlayState.anyBlocking) return@LaunchedEffect
            // The loop stops once the user has typed anything, so it never pulls focus away from a
            // field being edited.
            if (vm.username.isNotEmpty() || vm.password.isNotEmpty()) return@LaunchedEffect
            // requestFocus throws if the requester is not yet attached to a composed node, so each
            // early try is wrapped and simply retried after the delay.
            runCatching { userFocus.requestFocus() }
            delay(140)
        }
    }

    // Both layouts get the same state and callbacks; only the visual treatment differs.
    if (tv) LoginTv(
        vm = vm, b = branding,
        userFocus = userFocus, onUserFocusState = { userFocused = it },
        passwordVisible = showPassword, setPasswordVisible = { showPassword = it },
        focusManager = focusManager, onLoggedIn = onLoggedIn
    ) else LoginPhone(vm, branding, userFocus, { userFocused = it }, showPassword, { showPassword = it }, focusManager, onLoggedIn)
}

// ── TV — split izquierda (arte/marca) / derecha (formulario) ────────
@Composable
private fun LoginTv(
    vm: LoginViewModel,
    b: BrandingStore,
    userFocus: FocusRequester,
    onUserFocusState: (Boolean) -> Unit,
    passwordVisible: Boolean,
    setPasswordVisible: (Boolean) -> Unit,
    focusManager: FocusManager,
    onLoggedIn: () -> Unit
) {
    // Two weighted children split the width 0.52 to 0.48, so the art panel is slightly wider than
    // the form on any screen size.
    Row(Modifier.fillMaxSize().background(Color(0xFF0A0C11))) {
        // ── Izquierda: fondo de marca o mosaico ──
        Box(Modifier.weight(0.52f).fillMaxHeight()) {
            // A blank or null background URL falls back to the generated mosaic, so the left panel
            // is never empty.
            if (!b.background.isNullOrBlank()) {
                AsyncImage(
                    model = b.background,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // velo oscuro sobre el fondo
                Box(Modifier.fillMaxSize().background(Color(0x66000000)))
            } else {
                // The accent colour is passed in so the mosaic highlights match the branded button
                // colour.
                MosaicArt(b.accent)
            }
            // The gradient ends in the same colour as the form column's background, so the art
            // fades into the form with no hard edge.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        listOf(Color.Transparent, Color(0xFF0E1118))
                    )
                )
            )
        }
        // ── Derecha: formulario ──────────────────────────────────────
        // focusGroup: agrupa el foco de los campos del formulario.
        Column(
            Modifier.weight(0.48f).fillMaxHeight()
                .background(Color(0xFF0E1118))
                .focusGroup()
                .padding(horizontal = 54.dp),
            verticalArrangement = Arrangement.Center
        ) {
            // Each spacer sets the vertical rhythm of the centred column. Removing one shifts the
            // whole form, because Arrangement.Center centres the total height.
            BrandedLogo(40)
            Spacer(Modifier.height(14.dp))
            Text("Inicia sesión", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // A null welcome from branding falls back to the fixed subtitle.
            Text(b.welcome ?: "Con los datos de tu línea", color = RaidMuted, fontSize = 13.sp)
            Spacer(Modifier.height(22.dp))
            // The username field is the only one given userFocus, so it is the target of the
            // startup focus loop.
            TvField(
                value = vm.username, onValueChange = { vm.username = it; vm.error = null },
                label = "Usuario", focusRequester = userFocus, onFocusState = onUserFocusState,
                imeAction = ImeAction.Next,
                onImeAction = { focusManager.moveFocus(FocusDirection.Down) }
            )
            Spacer(Modifier.height(12.dp))
            // Pressing Done on the password field clears focus first, which hides the keyboard,
            // and then submits, mirroring the button.
            TvField(
                value = vm.password, onValueChange = { vm.password = it; vm.error = null },
                label = "Contraseña", password = true, passwordVisible = passwordVisible,
                onTogglePassword = { setPasswordVisible(!passwordVisible) },
                imeAction = ImeAction.Done,
                onImeAction = { focusManager.clearFocus(); vm.submit(onLoggedIn) }
            )
            // The error line only takes up space while an error exists. It disappears on the next
            // keystroke because every onValueChange sets error to null.
            if (vm.error != null) {
                Spacer(Modifier.height(10.dp))
                // The non-null assertion relies on the check just above and on error not changing
                // between the two reads in the same composition.
                Text(vm.error!!, color = RaidRed, fontSize = 13.sp)
            }
            Spacer(Modifier.height(20.dp))
            // The button disables its own click while loading, so repeated presses during a submit
            // do not call submit again.
            LoginButton(loading = vm.loading, accent = b.accent, onClick = {
                focusManager.clearFocus(); vm.submit(onLoggedIn)
            })
        }
    }
}

// Mosaico de relleno cuando no hay fondo de marca
@Composable
private fun MosaicArt(accent: Color) {
    // There are 12 tints for 16 cells, so the index wraps. For example, cell r=3, c=1 gives (12 +
    // 1) % 12 = 1 and reuses the second tint.
    val tints = listOf(
        Color(0xFF242C3A), Color(0xFF33202A), Color(0xFF1E2B33), Color(0xFF2B2438),
        Color(0xFF31262A), Color(0xFF202A36), Color(0xFF2A3140), Color(0xFF3A2630),
        Color(0xFF232D2C), Color(0xFF2D2533), Color(0xFF1F2733), Color(0xFF342A2E)
    )
    // The outer padding plus the 4 dp padding on each tile leaves visible gaps around and between
    // the rounded tiles.
    Column(Modifier.fillMaxSize().background(Color(0xFF0A0C11)).padding(14.dp)) {
        // Four rows, each weighted equally, fill the full height of the left panel.
        for (r in 0 until 4) {
            Row(Modifier.weight(1f).fillMaxWidth()) {
                for (c in 0 until 4) {
                    // Row-major index into the tint list. The modulo keeps it in range whatever
                    // the grid size.
                    val t = tints[(r * 4 + c) % tints.size]
                    // When (r + c) % 5 == 0 the tile uses the accent at 35% alpha instead of its
                    // tint. In a 4x4 grid r + c runs from 0 to 6, so this hits (0,0), (2,3) and
                    // (3,2).
                    Box(
                        Modifier.weight(1f).fillMaxHeight().padding(4.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(if ((r + c) % 5 == 0) accent.copy(alpha = 0.35f) else t)
                    )
                }
            }
        }
    }
}

// ── Teléfono — columna con scroll ─────────
@Composable
private fun LoginPhone(
    vm: LoginViewModel,
    b: BrandingStore,
    userFocus: FocusRequester,
    onUserFocusState: (Boolean) -> Unit,
    passwordVisible: Boolean,
    setPasswordVisible: (Boolean) -> Unit,
    focusManager: FocusManager,
    onLoggedIn: () -> Unit
) {
    // The padding is applied after verticalScroll, so it insets the content inside the scrolling
    // area rather than shrinking the scroll container.
    Column(
        Modifier.fillMaxSize().background(Color(0xFF07090D))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
    ) {
        // The large top spacer pushes the logo block down on phones. Because the column scrolls,
        // small screens can still reach the button.
        Spacer(Modifier.height(90.dp))
        // Only the logo and heading block is centred; the fields below span the full padded width.
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            BrandedLogo(46)
            Spacer(Modifier.height(12.dp))
            Text("Bienvenido", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(b.welcome ?: "Inicia sesión con tu línea", color = RaidMuted, fontSize = 13.sp)
        }
        Spacer(Modifier.height(40.dp))
        // Uses the accent for the label, underline and cursor while focused, unlike the TV field's
        // white border.
        UnderlineField(
            value = vm.username, onValueChange = { vm.username = it; vm.error = null },
            label = "Usuario", accent = b.accent,
            focusRequester = userFocus, onFocusState = onUserFocusState,
            imeAction = ImeAction.Next, onImeAction = { focusManager.moveFocus(FocusDirection.Down) }
        )
        Spacer(Modifier.height(22.dp))
        UnderlineField(
            value = vm.password, onValueChange = { vm.password = it; vm.error = null },
            label = "Contraseña", accent = b.accent,
            password = true, passwordVisible = passwordVisible,
            onTogglePassword = { setPasswordVisible(!passwordVisible) },
            imeAction = ImeAction.Done,
            onImeAction = { focusManager.clearFocus(); vm.submit(onLoggedIn) }
        )
        // Same error rule as the TV layout: shown only while non-null, cleared by any edit.
        if (vm.error != null) {
            Spacer(Modifier.height(14.dp))
            Text(vm.error!!, color = RaidRed, fontSize = 13.sp)
        }
        Spacer(Modifier.height(36.dp))
        // rounded = true selects the pill-shaped 26 dp corners instead of the 10 dp TV corners.
        LoginButton(loading = vm.loading, accent = b.accent, rounded = true, onClick = {
            focusManager.clearFocus(); vm.submit(onLoggedIn)
        })
        // Bottom spacer leaves room below the button when the column is scrolled to its end.
        Spacer(Modifier.height(40.dp))
    }
}

// ── Campos ───────────────────────────────────────────────────────────

/** Input con borde blanco al enfocar — versión TV. */
@Composable
private fun TvField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    focusRequester: FocusRequester? = null,
    onFocusState: (Boolean) -> Unit = {},
    password: Boolean = false,
    passwordVisible: Boolean = false,
    onTogglePassword: () -> Unit = {},
    imeAction: ImeAction,
    onImeAction: () -> Unit
) {
    // Local focus flag drives the border. It is also forwarded through onFocusState so the caller
    // can follow focus.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // The focusRequester is attached first only when one is given, so fields without one get a
    // plain modifier chain.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = (focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused; onFocusState(it.isFocused) }
            .border(if (focused) 2.5.dp else 0.dp, if (focused) Color.White else Color.Transparent, shape),
        label = { Text(label) },
        trailingIcon = if (password) {
            {
                // The trailing eye button only exists for password fields. Tapping it flips the
                // screen-level flag through the caller.
                IconButton(onClick = onTogglePassword) {
                    // The icon and its description swap together with the flag, so the spoken
                    // label describes the action the tap performs.
                    Icon(if (passwordVisible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                        contentDescription = if (passwordVisible) "Ocultar contraseña" else "Mostrar contraseña",
                        tint = RaidMuted)
                }
            }
        } else null,
        visualTransformation = if (password && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
            imeAction = imeAction
        ),
        keyboardActions = KeyboardActions(onDone = { onImeAction() }, onNext = { onImeAction() }),
        singleLine = true
    )
}

/** Campo con sólo línea inferior — para móvil. */
@Composable
private fun UnderlineField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    accent: Color,
    focusRequester: FocusRequester? = null,
    onFocusState: (Boolean) -> Unit = {},
    password: Boolean = false,
    passwordVisible: Boolean = false,
    onTogglePassword: () -> Unit = {},
    imeAction: ImeAction,
    onImeAction: () -> Unit
) {
    // The same local focus flag drives three things here: the label colour, the underline
    // thickness and the underline colour.
    var focused by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth()) {
        // Small label above the text that switches to the accent while the field has focus.
        Text(label, color = if (focused) accent else RaidMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // BasicTextField has no built-in decoration, so this composable draws its own label
            // and underline.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = LocalTextStyle.current.copy(color = Color.White, fontSize = 16.sp),
                visualTransformation = if (password && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
                    imeAction = imeAction
                ),
                keyboardActions = KeyboardActions(onDone = { onImeAction() }, onNext = { onImeAction() }),
                cursorBrush = SolidColor(accent),
                modifier = Modifier.let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
                    .weight(1f).onFocusChanged { focused = it.isFocused; onFocusState(it.isFocused) }.padding(vertical = 10.dp)
            )
            // As in the TV field, the toggle button appears only when password is true.
            if (password) {
                IconButton(onClick = onTogglePassword) {
                    Icon(if (passwordVisible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                        contentDescription = if (passwordVisible) "Ocultar contraseña" else "Mostrar contraseña",
                        tint = RaidMuted)
                }
            }
        }
        // The underline grows from 1 dp to 2 dp and switches to the accent on focus. Unfocused it
        // is a faint white line.
        Box(Modifier.fillMaxWidth().height(if (focused) 2.dp else 1.dp).background(if (focused) accent else Color.White.copy(alpha = 0.22f)))
    }
}

/**
 * Custom button built from a Row so its focus styling can invert colours for D-pad navigation on
 * TV.
 */
@Composable
private fun LoginButton(loading: Boolean, accent: Color, rounded: Boolean = false, onClick: () -> Unit) {
    // The focus flag is local to the button and is set by onFocusChanged placed ahead of focusable
    // in the chain.
    var focused by remember { mutableStateOf(false) }
    // Example: rounded = false gives 10 dp corners for TV; rounded = true gives 26 dp, which on
    // the 50 dp height makes near-pill ends.
    val shape = RoundedCornerShape(if (rounded) 26.dp else 10.dp)
    // Accent fill normally; white fill with a white outline while focused.
    val container = if (focused) Color.White else accent
    // Content colour flips with the fill, so text stays readable on both the accent and the white
    // background.
    val content = if (focused) Color.Black else Color.White
    // clip comes before background and border, so both follow the rounded shape. clickable is
    // disabled while loading so a second submit cannot start.
    Row(
        Modifier.fillMaxWidth().height(50.dp).clip(shape)
            .background(container)
            .border(if (focused) 3.dp else 0.dp, Color.White, shape)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(enabled = !loading, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // While loading, the spinner and "Entrando…" use the same content colour as the idle
        // label, so the focused inverted style still applies.
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), color = content, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
            Text("Entrando…", color = content, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        } else {
            // Idle label. It is shown whenever loading is false, including after a failed submit.
            Text("Entrar", color = content, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
