package com.elsazo.app.ui.nav

import androidx.compose.runtime.DisposableEffectResult
import com.elsazo.app.core.CastReceiver

class AppNavCastReceiverDispose : DisposableEffectResult {
    /**
     * The cast receiver stops when the owning effect leaves composition.
     */
    override fun dispose() {
        CastReceiver.stop()
    }
}
