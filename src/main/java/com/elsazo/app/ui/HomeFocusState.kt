package com.elsazo.app.ui

/**
 * Last focused Home tile slug. Process memory only — it resets when the app
 * restarts.
 */
internal object HomeFocusState {
    /**
     * Null at the start of every process, until some tile is recorded.
     */
    var lastSlug: String? = null
}
