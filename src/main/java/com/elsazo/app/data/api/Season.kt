package com.elsazo.app.data.api

/**
 * One season of a series with its episodes. Every parameter has a default, so a season sent
 * without an episodes key keeps the empty list.
 */
data class Season(
    val season: Int = 0,
    val episodes: List<Episode> = emptyList(),
)
