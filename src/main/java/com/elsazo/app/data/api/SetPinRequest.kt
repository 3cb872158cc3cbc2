/*
 * Request body carrying a new pin and, optionally, the current one.
 */
package com.elsazo.app.data.api

data class SetPinRequest(
    val pin: String,
    val current: String? = null
)
