package com.elsazo.app.ui

import kotlinx.coroutines.delay

/**
 * Suspends its caller for 6 s before clearing the flag.
 */
internal suspend fun updateGuard() {
    // Red de seguridad: tras 6 s se vuelve a permitir la comprobación de actualizaciones.
    delay(6000)
    OverlayState.updateChecking = false
}
