package com.elsazo.app.data.api

/**
 * One category/provider row of a catalog listing.
 */
data class Row(
    val kind: String? = null,
    val key: String? = null,
    val slug: String? = null,
    val group: String? = null,
    val name: String? = null,
    val color: String? = null,
    val count: Int? = null,
    val items: List<Item> = emptyList(),
) {
    /**
     * Only null falls through to the next field, so a blank name is returned as it is. With every
     * field null the row shows "—".
     */
    val rowName: String get() = name ?: group ?: slug ?: key ?: "—"

    /** Provider row: explicit "provider" kind, or a slug without a group. */
    val isProvider: Boolean get() = kind == "provider" || (slug != null && group == null)
}
