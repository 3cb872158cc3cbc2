package com.elsazo.app.ui

/**
 * Only LIVE sets live; MOVIES maps to type "vod".
 */
private enum class PhoneAdultTab(val label: String, val type: String, val live: Boolean) {
    LIVE("En vivo", "live", true), SERIES("Series", "series", false), MOVIES("Películas", "vod", false),
}
