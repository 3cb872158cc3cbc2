package com.elsazo.app.core

import android.content.Context
import java.util.UUID

/**
 * Id ESTABLE e ÚNICO por instalación. Cada instalación genera su UUID la primera vez
 * y lo reutiliza siempre.
 */
object DeviceId {
    private const val PREFS = "raid_device"
    private const val KEY = "device_id"

    private var appCtx: Context? = null
    @Volatile private var cached: String? = null

    fun init(ctx: Context) { appCtx = ctx.applicationContext }

    fun get(): String {
        cached?.let { return it }
        // Before init() nothing is cached, so a later call after init still reads or creates the
        // stored id.
        val ctx = appCtx ?: return ""
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A blank stored value is replaced by a new UUID.
        val id = p.getString(KEY, null)?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString().also {
            p.edit().putString(KEY, it).apply()
        }
        cached = id
        return id
    }
}
