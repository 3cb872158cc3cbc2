/*
 * Carries an ok flag, optional error text, and categories that default to an empty list.
 */
package com.elsazo.app.data.api

data class CategoriesResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val categories: List<LiveCategory> = emptyList(),
)
