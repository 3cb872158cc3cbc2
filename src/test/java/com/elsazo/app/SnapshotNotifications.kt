package com.elsazo.app

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Sends Compose's global snapshot notifications on the main looper, as Compose's own notifier does.
 * Robolectric empties the main looper between tests; a message of that notifier dropped that way
 * leaves it waiting for good, and later tests in the same JVM never see state written outside
 * composition (a view model's result), so they wait forever. After the test, the main looper runs
 * what is already queued there, so no message of Compose's UI dispatcher (which hosts that notifier
 * and every composition outside a compose rule) is dropped, leaving it stalled for later tests.
 */
class SnapshotNotifications : ExternalResource() {
    private lateinit var handle: ObserverHandle

    override fun before() {
        val main = Handler(Looper.getMainLooper())
        val sent = AtomicBoolean()
        handle = Snapshot.registerGlobalWriteObserver {
            if (sent.compareAndSet(false, true)) main.post { sent.set(false); Snapshot.sendApplyNotifications() }
        }
    }

    override fun after() {
        handle.dispose()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
