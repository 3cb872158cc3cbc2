package com.elsazo.app.data.api

import com.google.gson.annotations.SerializedName

/** Playback URL response. */
data class PlayResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val url: String? = null,
    @SerializedName("expires_in") val expiresIn: Int? = null,
)
