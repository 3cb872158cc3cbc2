package com.elsazo.app.data.api

/**
 * Only id and title are required, and type falls back to "live".
 */
data class Channel(
    val id: Int,
    val title: String,
    val logo: String? = null,
    val type: String = "live",
)
