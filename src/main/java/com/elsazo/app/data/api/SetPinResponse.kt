/*
 * Gson-mapped reply to a pin change, reporting whether a user pin now exists.
 */
package com.elsazo.app.data.api

import com.google.gson.annotations.SerializedName

data class SetPinResponse(
    val ok: Boolean = false,
    val error: String? = null,
    @SerializedName("has_user_pin") val hasUserPin: Boolean = false
)
