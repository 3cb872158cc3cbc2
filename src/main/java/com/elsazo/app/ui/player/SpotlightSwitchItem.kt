package com.elsazo.app.ui.player

/** Picker entry for switching the spotlight item. */
data class SpotlightSwitchItem(val id: Int, val title: String, val logo: String?)
