/*
 * Wraps a title lookup reply; title stays null unless a detail is supplied.
 */
package com.elsazo.app.data.api

data class TitleResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val title: TitleDetail? = null
)
