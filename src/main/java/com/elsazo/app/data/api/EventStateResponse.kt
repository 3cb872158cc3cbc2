/*
 * The state defaults to "upcoming", ok defaults to false, and error and online default to null.
 */
package com.elsazo.app.data.api

data class EventStateResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val state: String = "upcoming",
    val online: Boolean? = null,
)
