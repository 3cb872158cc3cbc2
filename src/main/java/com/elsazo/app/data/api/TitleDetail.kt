package com.elsazo.app.data.api

import com.google.gson.annotations.SerializedName

// ── Title Detail (single movie/series with full metadata) ──

data class TitleDetail(
    val id: Int,
    val type: String,
    val title: String? = null,
    val poster: String? = null,
    val backdrop: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val provider: String? = null,
    val ext: String? = null,
    val overview: String? = null,
    val seasons: List<Season>? = null,
    val available: Boolean? = null,
    @SerializedName("tmdb_id") val tmdbId: Int? = null
)
