package com.elsazo.app.data.api

/** Login request body {username,password,tenant?} */
data class LoginRequest(
    val username: String,
    val password: String,
    val tenant: String? = null,
)
