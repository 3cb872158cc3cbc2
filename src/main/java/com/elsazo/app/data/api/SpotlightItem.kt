/*
 * Holds one spotlight entry; every field has a default, and type falls back to "live".
 */
package com.elsazo.app.data.api

data class SpotlightItem(
    val id: Int = 0,
    val type: String = "live",
    val title: String = "",
    val poster: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val ext: String? = null
)
