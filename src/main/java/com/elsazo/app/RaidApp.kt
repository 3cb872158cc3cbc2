package com.elsazo.app

import android.app.Application
import com.elsazo.app.core.CrashReporter
import com.elsazo.app.core.DeviceId

class RaidApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Install the crash reporter FIRST so crashes during the rest of
        // the init are caught as well.
        CrashReporter.install(this)
        // Must run before anything reads the ServiceLocator fields, since reading an unassigned
        // lateinit property throws.
        ServiceLocator.init(this)
        DeviceId.init(this)
        // Send reports pending from previous session(s). Off main thread
        // because the upload goes over the network.
        Thread { CrashReporter.sendPending(this) }.apply { isDaemon = true }.start()
    }
}
