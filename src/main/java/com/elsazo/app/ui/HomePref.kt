package com.elsazo.app.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Persists the user's preferred home layout. */
object HomePref {
    private const val PREFS = "raid_home"
    private const val KEY = "user_layout"

    private var prefs: SharedPreferences? = null

    // Observable so layout switches recompose live (compose reads this composable state).
    var userLayout by mutableStateOf(0)
        private set

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Until init runs, prefs is null, so set() changes only memory and layout 0 is used.
        userLayout = prefs?.getInt(KEY, 0) ?: 0
    }

    fun set(layout: Int) {
        userLayout = layout
        // State changes first so the UI recomposes at once; apply() then writes to disk in the
        // background.
        prefs?.edit()?.putInt(KEY, layout)?.apply()
    }
}
