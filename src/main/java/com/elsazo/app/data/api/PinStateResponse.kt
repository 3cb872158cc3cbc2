package com.elsazo.app.data.api

import com.google.gson.annotations.SerializedName

/** PIN state of the current account. */
data class PinStateResponse(
    val ok: Boolean = false,
    @SerializedName("has_pin") val hasPin: Boolean = false,
    @SerializedName("has_user_pin") val hasUserPin: Boolean = false,
    @SerializedName("is_user") val isUser: Boolean = false,
)
