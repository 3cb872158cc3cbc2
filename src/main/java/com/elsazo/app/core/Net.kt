package com.elsazo.app.core

import android.content.Context
import android.net.ConnectivityManager

object Net {
    /** true si hay una red conectada. */
    @Suppress("DEPRECATION")
    fun isOnline(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return cm.activeNetworkInfo?.isConnected == true
    }
}
