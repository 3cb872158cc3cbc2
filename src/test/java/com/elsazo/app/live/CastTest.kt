/*
 * Tests the local cast link: CastReceiver registers an NSD service and listens on a port,
 * CastSender sends a CastCommand to a CastDevice, and what arrives is published as
 * CastReceiver.pending. The port is read from Robolectric's shadow NsdManager, so each test starts
 * the receiver and waits for its registration before sending. Every test stops the receiver in
 * finally so its thread can't leak into other tests.
 */
package com.elsazo.app.live

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.elsazo.app.AppTest
import com.elsazo.app.core.CastCommand
import com.elsazo.app.core.CastDevice
import com.elsazo.app.core.CastReceiver
import com.elsazo.app.core.CastSender
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CastTest : AppTest() {
    private val nsd get() = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
    /**
     * The lookup key for the shadow's registrations: the service name and type the receiver is
     * expected to register under.
     */
    private val key = NsdServiceInfo().apply { serviceName = "ElsaZo robolectric"; serviceType = CastCommand.SERVICE_TYPE }

    @Test fun phoneCommandBecomesTheReceiversPendingRoute() {
        CastReceiver.start(app)
        try {
            // The receiver announces its ephemeral port over NSD; the phone sends to that host and port.
            waitFor { nsd.getRegistrationListener(key) != null }
            val tv = CastDevice("TV", "127.0.0.1", nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!.port)
            for ((cmd, route) in listOf(
                CastCommand("movie", 101, "mp4", title = "Película") to "player/movie/101?ext=mp4&series=&start=0",
                CastCommand("series", 301, "mkv", 3) to "player/series/301?ext=mkv&series=3&start=0",
                CastCommand("live", 1001) to "player/live/1001",
            )) {
                assertTrue(runBlocking { CastSender.send(tv, cmd) })
                assertEquals(cmd, CastReceiver.pending.value)
                assertEquals(route, CastReceiver.pending.value!!.toRoute())
            }
        } finally { CastReceiver.stop() }
    }

    @Test fun stopThenStartAtOnceLeavesOneReceiverThread() {
        CastReceiver.start(app)
        try {
            waitFor { nsd.getRegistrationListener(key) != null }
            CastReceiver.stop(); CastReceiver.start(app)
            // Gives a stopped thread time to end before threads are counted.
            Thread.sleep(300)
            // Exactly one live thread named cast-receiver: the restart neither left the old one
            // running nor started two.
            assertEquals(1, Thread.getAllStackTraces().keys.count { it.name == "cast-receiver" })
        } finally { CastReceiver.stop() }
    }
}
