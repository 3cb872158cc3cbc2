/*
 * Renders TvSettingsScreen and SpeedTestScreen and checks that each row changes stored settings or
 * calls its route. The rows' effects are read back from ServiceLocator, HomePref and the requests
 * StubServer recorded. The PIN test goes through mismatch, set, wrong-current and removal in one
 * session, so each step depends on the one before it. The last two tests run the speed test on
 * screen and then call SpeedTest directly to confirm that cancelling its coroutine stops it within
 * a time limit.
 */
package com.elsazo.app.settings

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.elsazo.app.ServiceLocator
import com.elsazo.app.UiTest
import com.elsazo.app.data.Outcome
import com.elsazo.app.ui.HomePref
import com.elsazo.app.core.SpeedTest
import com.elsazo.app.ui.SpeedTestScreen
import com.elsazo.app.ui.tv.ES
import com.elsazo.app.ui.tv.TvSettingsScreen
import com.elsazo.stub.StubServer
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : UiTest() {
    /**
     * Scrolls before clicking because the list is longer than the screen; exact matching keeps a
     * label from also matching longer ones.
     */
    private fun row(label: String) = node(label, exact = true).performScrollTo().performClick()

    @Test fun accountRowsShowTheSession() {
        show { TvSettingsScreen({}, {}, {}) }
        // expDate is in seconds, so it is multiplied by 1000 before being formatted as dd/MM/yyyy
        // in the ES locale, the same way the account row shows it.
        val exp = SimpleDateFormat("dd/MM/yyyy", ES).format(Date(ServiceLocator.tokenStore.expDate * 1000))
        see("demo", exp, "Conectado", "Configurado")
    }

    @Test fun pinIsChangedWithTheCurrentOneAndRemovedWhenBlank() {
        show { TvSettingsScreen({}, {}, {}) }
        row("PIN +18")
        // Field 0 is the current PIN, 1 the new one and 2 its confirmation; here 5678 and 5679
        // differ on purpose.
        type("1234", 0); type("5678", 1); type("5679", 2)
        click("Guardar")
        see("Los PIN no coinciden")
        // The mismatch is caught on screen before any set-pin request is sent.
        assertFalse(StubServer.requests.any { it.startsWith("set-pin") })

        type("5678", 2); click("Guardar")
        see("PIN actualizado")
        // The repository confirms the server now accepts 5678.
        assertEquals(Outcome.Ok(true), runBlocking { ServiceLocator.repository.verifyPin("5678") })

        // A blank new PIN removes the user's own PIN.
        row("PIN +18")
        // This time only the current PIN is typed, so the new PIN is blank. The wrong 9999 is
        // refused first, then 5678 removes the PIN.
        type("9999", 0); click("Guardar")
        see("El PIN actual no es correcto")
        type("5678", 0); click("Guardar")
        see("PIN eliminado", "Sin PIN")
    }

    @Test fun eachPreferenceCyclesAndIsStored() {
        show { TvSettingsScreen({}, {}, {}) }
        // Each row is clicked exactly once, so the expected values are one step along from each
        // default.
        listOf("Audio", "Subtítulos", "Tamaño de subtítulos", "Color de subtítulos", "Fondo de subtítulos", "Imagen",
            "Búfer (en vivo)", "Decodificación", "Superficie de video", "Bloqueo de anuncios web", "Diseño del Inicio").forEach(::row)
        see("Español", "Amarillo", "Llenar", "Software", "Desactivado", "Diseño 1")
        val p = ServiceLocator.playback
        // For example, size becomes 12, text colour "#FFEB3B", background "#000000", and resize,
        // buffer, decoder and surface each become 1, with web ad blocking off.
        assertEquals(listOf<Any>("spa", "spa", 12, "#FFEB3B", "#000000", 1, 1, 1, 1, false),
            listOf(p.audioLang, p.subLang, p.subSizeNum, p.subTextColor, p.subBgColor, p.resizeMode, p.bufferProfile,
                p.decoderMode, p.videoSurface, p.webAdblock))
        // The home layout row writes both HomePref and the branding, and both must read 1.
        assertEquals(1, HomePref.userLayout)
        assertEquals(1, ServiceLocator.branding.homeLayout)
    }

    @Test fun formSpeedTestAndLogoutRowsCallTheRoute() {
        val calls = mutableListOf<String>()
        // The callbacks are passed as logout, form, speed, but the rows are clicked as form,
        // speed, logout, so the recorded order proves each row calls its own callback.
        show { TvSettingsScreen({ calls += "logout" }, { calls += "form" }, { calls += "speed" }) }
        listOf("Tipo de dispositivo", "Prueba de velocidad", "Cerrar sesión").forEach(::row)
        assertEquals(listOf("form", "speed", "logout"), calls)
    }

    @Test fun speedTestShowsPingDownloadAndUpload() {
        rule.setContent { SpeedTestScreen {} }
        // Two " Mbps" results mean download and upload have both finished; the limit is 60 seconds
        // because both transfers run in full.
        until(60_000) { rule.onAllNodesWithText(" Mbps", substring = true).fetchSemanticsNodes().size == 2 }
        assertTrue(seen(" ms"))
        assertFalse(seen("Sin respuesta"))
        // The server must have seen both the sized "speedtest?mb=" request and the bare
        // "speedtest" one.
        assertTrue(StubServer.requests.any { it.startsWith("speedtest?mb=") } && StubServer.requests.contains("speedtest"))
    }

    @Test fun speedTestStopsWhenItsCallerIsCancelled() = runBlocking {
        for (test in listOf<suspend () -> Double>({ SpeedTest.downloadMbps() }, { SpeedTest.uploadMbps() })) {
            // Runs on Dispatchers.IO, so the test's runBlocking thread stays free to cancel and
            // wait.
            val job = CoroutineScope(Dispatchers.IO).launch { test() }
            delay(500)   // inside the warm-up, streams running
            job.cancel()
            // withTimeout throws if the job is still running after 5 seconds, which would fail the
            // test.
            withTimeout(5_000) { job.join() }
        }
    }
}
