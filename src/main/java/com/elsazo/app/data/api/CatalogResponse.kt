/*
 * Describes one catalog page, where rows, items, paging, sort, filter and group fields are
 * nullable, so callers must handle their absence.
 */
package com.elsazo.app.data.api

import com.google.gson.annotations.SerializedName

data class CatalogResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val rows: List<Row>? = null,
    val items: List<Item>? = null,
    val page: Int? = null,
    val sort: String? = null,
    val letter: String? = null,
    @SerializedName("has_more") val hasMore: Boolean = false,
    val provider: String? = null,
    val group: String? = null,
    val groups: List<CatGroup>? = null,
    val total: Int? = null
)
