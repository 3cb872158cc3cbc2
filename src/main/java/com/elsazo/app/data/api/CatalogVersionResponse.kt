/*
 * Pairs an ok flag, false by default, with an optional version string.
 */
package com.elsazo.app.data.api

data class CatalogVersionResponse(
    val ok: Boolean = false,
    val version: String? = null,
)
