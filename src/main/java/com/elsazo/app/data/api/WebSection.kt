/*
 * Holds one web section's title, URL, optional icon, and enabled and adult flags, each with a
 * default value.
 */
package com.elsazo.app.data.api

data class WebSection(
    val title: String = "",
    val url: String = "",
    val icon: String? = null,
    val enabled: Boolean = true,
    val adult: Boolean = false,
)
