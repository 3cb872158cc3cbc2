package com.elsazo.app.data.api

/**
 * Response to a content request: `ok`, `error`, `message`.
 */
data class RequestResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
