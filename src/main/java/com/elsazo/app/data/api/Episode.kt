/*
 * Requires id and num at construction, while title and ext default to null.
 */
package com.elsazo.app.data.api

data class Episode(
    val id: Int,
    val num: Int,
    val title: String? = null,
    val ext: String? = null,
)
