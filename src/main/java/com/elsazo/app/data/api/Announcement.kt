/*
 * Holds one announcement as Gson reads it, mapping the snake_case timing keys to camelCase
 * properties.
 */
package com.elsazo.app.data.api

import com.google.gson.annotations.SerializedName

data class Announcement(
    val id: Int = 0,
    val title: String? = null,
    val body: String = "",
    val image: String? = null,
    val type: String = "info",
    @SerializedName("starts_at") val startsAt: String? = null,
    @SerializedName("ends_at") val endsAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
