package com.elsazo.app.data.api

import com.google.gson.annotations.SerializedName

/** Generic catalogue entry. */
data class Item(
    val id: Int,
    val type: String,
    val title: String? = null,
    val poster: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val provider: String? = null,
    val ext: String? = null,
    val available: Boolean? = null,
    @SerializedName("tmdb_id") val tmdbId: Int? = null,
)
