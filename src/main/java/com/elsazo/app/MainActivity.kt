package com.elsazo.app

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.elsazo.app.core.SessionState
import com.elsazo.app.data.Outcome
import com.elsazo.app.ui.DvdScreensaver
import com.elsazo.app.ui.ExpiryGate
import com.elsazo.app.ui.OverlayState
import com.elsazo.app.ui.ScreensaverState
import com.elsazo.app.ui.UpdateGate
import com.elsazo.app.ui.nav.AppNav
import com.elsazo.app.ui.theme.RaidTheme
import com.elsazo.app.ui.theme.raidBg
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Actividad de arranque: la navegación y, encima, los gates de actualización y vencimiento y el protector de pantalla. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            RaidTheme {
                Box(Modifier.fillMaxSize()) {
                    AppNav()
                    // Mientras se comprueba o se muestra una actualización, la app queda tapada.
                    if (OverlayState.gateBlocking) Box(Modifier.fillMaxSize().background(raidBg))
                    UpdateGate()
                    ExpiryGate()
                    if (ScreensaverState.active) DvdScreensaver()
                }
                // Protector de pantalla: tras IDLE_MS sin teclas ni toques, si nada se reproduce.
                LaunchedEffect(Unit) {
                    while (true) {
                        delay(1_000)
                        if (!ScreensaverState.active && !ScreensaverState.playing &&
                            System.currentTimeMillis() - ScreensaverState.lastPoke >= IDLE_MS) ScreensaverState.active = true
                    }
                }
            }
        }
    }

    /** Al volver al frente se revisa la sesión: token muerto → login; cuenta inactiva → aviso de vencida. */
    override fun onStart() {
        super.onStart()
        if (!ServiceLocator.tokenStore.isLoggedIn()) return
        lifecycleScope.launch {
            when (val r = ServiceLocator.repository.sessionCheck()) {
                is Outcome.Err -> if (r.message == "401") SessionState.expired = true
                is Outcome.Ok -> if (!r.data) SessionState.accountExpired = true
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Con el protector activo, la tecla solo lo quita.
        val saver = ScreensaverState.active
        ScreensaverState.poke()
        return saver || super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        ScreensaverState.poke()
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        const val IDLE_MS = 5 * 60_000L
    }
}
