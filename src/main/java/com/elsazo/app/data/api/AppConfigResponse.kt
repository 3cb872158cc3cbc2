/*
 * Carries an ok flag, optional error text and a nullable AppConfig payload.
 */
package com.elsazo.app.data.api

data class AppConfigResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val config: AppConfig? = null
)
