/*
 * Carries nullable account fields and maps snake_case keys such as exp_date; is_trial is kept as
 * an Int.
 */
package com.elsazo.app.data.api

import com.google.gson.annotations.SerializedName

data class UserInfo(
    val username: String? = null,
    val status: String? = null,
    @SerializedName("exp_date") val expDate: Long? = null,
    @SerializedName("max_connections") val maxConnections: Int? = null,
    @SerializedName("is_trial") val isTrial: Int? = null
)
