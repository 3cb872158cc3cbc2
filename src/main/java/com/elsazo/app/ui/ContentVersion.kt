package com.elsazo.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.Outcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Detecta cuándo ha CAMBIADO la versión del contenido y refresca toda la
 * app sola, sin el botón ⟳ ni cerrar/abrir la app.
 *
 * Cada 30 min lee el token vigente del repositorio. Cuando cambia
 * respecto al último visto, sube `tick`, y cualquier pantalla que escuche
 * con `AutoRefresh` vuelve a pedir sus datos.
 *
 * El polling NO se ata al ciclo de vida de una pantalla: arranca una sola
 * vez y vive mientras viva la app. `AutoRefresh` solo ESCUCHA el tick,
 * sin timers.
 */
object ContentVersion {
    var tick by mutableStateOf(0)
        private set

    /** Último token de versión leído. */
    var value by mutableStateOf("")
        private set

    /** true mientras dura un forceRefresh (spinner). */
    var refreshing by mutableStateOf(false)
        private set

    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val INTERVALO_MS = 30L * 60 * 1000 // comprobación cada 30 min

    private var started = false

    /** Arranca el polling. Idempotente. */
    fun ensureStarted() {
        if (started) return
        started = true
        GlobalScope.launch {
            // The first read only sets the baseline; its result is ignored, so startup never bumps
            // tick.
            leerVersion() // fija el baseline al arrancar
            while (true) {
                delay(INTERVALO_MS)
                // Failed or empty reads return false and keep the last token, so errors never
                // trigger a reload.
                if (leerVersion()) tick++
            }
        }
    }

    /** Lee la versión; devuelve true si llegó un token no vacío distinto del actual. */
    private suspend fun leerVersion(): Boolean = when (val o = ServiceLocator.repository.catalogVersion()) {
        is Outcome.Ok -> {
            val v = o.data
            if (v.isNotEmpty() && v != value) {
                value = v
                true
            } else false
        }
        is Outcome.Err -> false
    }

    /**
     * Forzar actualización: relee la versión, sube `tick` para que todas
     * las pantallas recarguen y avisa con `onDone`.
     */
    fun forceRefresh(scope: CoroutineScope, onDone: (() -> Unit)? = null) {
        // Calls made while a refresh is running are dropped, so onDone fires only for the accepted
        // call.
        if (refreshing) return
        refreshing = true
        scope.launch {
            leerVersion()
            // Bumped even when the version is unchanged, so a forced refresh always reloads every
            // listener.
            tick++
            refreshing = false
            onDone?.invoke()
        }.invokeOnCompletion { refreshing = false }   // also when the caller's scope is cancelled first
    }
}

/** Llama a `onChange` cada vez que sube el tick global. */
@Composable
fun AutoRefresh(onChange: () -> Unit) {
    val tick = ContentVersion.tick
    // Starts at the tick seen on first composition, so the initial effect run does not call
    // onChange.
    val last = remember { mutableStateOf(tick) }
    LaunchedEffect(tick) {
        if (tick != last.value) {
            last.value = tick
            onChange()
        }
        // Composición inicial (tick == last): no recarga, ya cargó.
    }
}
