package com.elsazo.app.data.api

/**
 * One season of a series with its episodes.
 */
data class Season(
    val season: Int,
    val episodes: List<Episode> = emptyList(),
)
