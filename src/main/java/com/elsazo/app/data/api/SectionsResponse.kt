/*
 * Gson-mapped reply carrying an ok flag, optional error text and a sections list.
 */
package com.elsazo.app.data.api

data class SectionsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val sections: List<Section> = emptyList()
)
