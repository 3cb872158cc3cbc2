package com.elsazo.app.data.api

/**
 * Shared by /search and /discover.
 */
data class SearchResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val items: List<Item> = emptyList(),
    val q: String? = null,
)
