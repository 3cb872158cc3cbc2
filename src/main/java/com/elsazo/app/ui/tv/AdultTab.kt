package com.elsazo.app.ui.tv

/**
 * Declaration order sets each tab's ordinal; label holds the displayed text.
 */
private enum class AdultTab(val label: String) { LIVE("EN VIVO"), SERIES("SERIES XXX"), MOVIES("PELÍCULAS XXX"), SEARCH("BUSCADOR") }
