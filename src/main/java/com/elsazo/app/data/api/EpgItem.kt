/*
 * A guide entry whose text fields are nullable; Gson maps start_ts and end_ts to Long fields that
 * default to zero.
 */
package com.elsazo.app.data.api

import com.google.gson.annotations.SerializedName

data class EpgItem(
    val title: String? = null,
    val desc: String? = null,
    val start: String? = null,
    val end: String? = null,
    @SerializedName("start_ts") val startTs: Long = 0,
    @SerializedName("end_ts") val endTs: Long = 0,
)
