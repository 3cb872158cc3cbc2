package com.elsazo.app.ui.player

import androidx.media3.common.Tracks

/**
 * Pairs a track group and index with the label shown for it.
 */
data class T(val group: Tracks.Group, val index: Int, val label: String)
