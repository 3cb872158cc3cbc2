package com.elsazo.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Single source of truth for "is something blocking the screen right now".
 */
object OverlayState {
    /** The force-update gate is showing. */
    var updateVisible: Boolean by mutableStateOf(false)
    /** The startup update check has not finished yet. */
    var updateChecking: Boolean by mutableStateOf(true)
    /** The startup notice dialog is showing. */
    var noticeVisible: Boolean by mutableStateOf(false)
    /**
     * Unlike gateBlocking, this leaves out updateChecking and includes the notice, so it can be
     * true while the UI underneath stays visible.
     */
    val anyBlocking: Boolean get() = updateVisible || noticeVisible
    /** True while anything must hide the underlying UI entirely. */
    val gateBlocking: Boolean get() = updateChecking || updateVisible
}
