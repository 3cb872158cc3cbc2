/*
 * Gson maps tmdbId to the tmdb_id key, while year and poster default to null.
 */
package com.elsazo.app.data.api

import com.google.gson.annotations.SerializedName

data class ContentRequest(
    @SerializedName("tmdb_id") val tmdbId: Int,
    val type: String,
    val title: String,
    val year: Int? = null,
    val poster: String? = null,
)
