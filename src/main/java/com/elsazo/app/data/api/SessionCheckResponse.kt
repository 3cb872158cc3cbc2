/*
 * Gson-mapped result of a session check: reachability, active state, an optional expiry timestamp,
 * and server-supplied titles and messages for the expired and expiry-warning cases. Among the
 * flags, only active defaults to true.
 */
package com.elsazo.app.data.api

import com.google.gson.annotations.SerializedName

data class SessionCheckResponse(
    val ok: Boolean = false,
    val reachable: Boolean = false,
    val active: Boolean = true,
    @SerializedName("exp_date") val expDate: Long? = null,
    @SerializedName("expired_title") val expiredTitle: String? = null,
    @SerializedName("expired_message") val expiredMessage: String? = null,
    @SerializedName("expiry_warn_days") val expiryWarnDays: Int? = null,
    @SerializedName("expiry_warn_title") val expiryWarnTitle: String? = null,
    @SerializedName("expiry_warn_message") val expiryWarnMessage: String? = null,
)
