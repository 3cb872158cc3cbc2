/*
 * Gson-mapped entry for one section; only slug and name have no declared defaults, and JSON
 * requires_pin fills requiresPin.
 */
package com.elsazo.app.data.api

import com.google.gson.annotations.SerializedName

data class Section(
    val slug: String,
    val type: String? = null,
    val name: String,
    val icon: String? = null,
    @SerializedName("requires_pin") val requiresPin: Boolean = false,
    val url: String? = null
)
