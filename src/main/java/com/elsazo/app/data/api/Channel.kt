package com.elsazo.app.data.api

/**
 * Every parameter has a default, so Gson builds through the no-argument constructor and a channel
 * sent without a type key falls back to "live".
 */
data class Channel(
    val id: Int = 0,
    val title: String = "",
    val logo: String? = null,
    val type: String = "live",
)
