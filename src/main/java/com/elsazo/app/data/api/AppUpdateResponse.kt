/*
 * Describes an available app update, which Gson reads from snake_case keys.
 */
package com.elsazo.app.data.api

import com.google.gson.annotations.SerializedName

data class AppUpdateResponse(
    val ok: Boolean = false,
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("version_name") val versionName: String? = null,
    val notes: String? = null,
    val mandatory: Boolean = false,
    val url: String? = null,
    val sha: String? = null
)
