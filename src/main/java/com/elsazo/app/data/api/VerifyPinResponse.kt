/*
 * Holds a PIN check reply; valid and has_pin both default to false.
 */
package com.elsazo.app.data.api

import com.google.gson.annotations.SerializedName

data class VerifyPinResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val valid: Boolean = false,
    @SerializedName("has_pin") val hasPin: Boolean = false
)
