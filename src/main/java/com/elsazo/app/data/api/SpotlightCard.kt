/*
 * Gson-mapped display card with optional background, logo, text fields and button label, plus a
 * row_type string and a list of SpotlightItem entries.
 */
package com.elsazo.app.data.api

import com.google.gson.annotations.SerializedName

data class SpotlightCard(
    val background: String? = null,
    val logo: String? = null,
    val title: String? = null,
    val label: String? = null,
    val description: String? = null,
    val button: String? = null,
    @SerializedName("row_type") val rowType: String? = null,
    val row: List<SpotlightItem> = emptyList()
)
