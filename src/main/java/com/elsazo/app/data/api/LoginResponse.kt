/*
 * Login reply; every field has a default, so ok is false unless set.
 */
package com.elsazo.app.data.api

data class LoginResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val token: String? = null,
    val user: UserInfo? = null,
)
