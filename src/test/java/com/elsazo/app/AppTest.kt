package com.elsazo.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elsazo.app.core.SessionState
import com.elsazo.app.data.Outcome
import com.elsazo.app.data.api.UserInfo
import com.elsazo.app.ui.ScreensaverState
import com.elsazo.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Base of the app's tests: the stand-in server (stubs/) for the class, its state reset per test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        const val USER = "demo"
        const val PASS = "demo123"

        /** Before the Application is created, so ServiceLocator's ApiClient points at the stand-in. */
        @JvmStatic @BeforeClass fun standIn() { System.setProperty("raid.base_url", StubServer.start()) }
    }

    /** Outermost, so every test's Compose sees state written outside composition. */
    @get:Rule(order = Int.MIN_VALUE) val snapshots = SnapshotNotifications()

    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun freshState() {
        StubServer.reset()
        SessionState.expired = false
        SessionState.accountExpired = false
        ScreensaverState.poke()  // a test's idle clock must not carry into the next one
    }

    /** Signs in through the app's own Repository. */
    fun login(user: String = USER, pass: String = PASS): Outcome<UserInfo> =
        runBlocking { ServiceLocator.repository.login(user, pass) }

    /** Runs the main looper until [cond] holds (the app's IO runs on real threads). */
    fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }
}
