/*
 * Wraps a spotlight reply: an ok flag, an optional error, a name and its cards.
 */
package com.elsazo.app.data.api

data class SpotlightResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val name: String = "",
    val cards: List<SpotlightCard> = emptyList()
)
