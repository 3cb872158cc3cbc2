package com.elsazo.app.data.api

/** One live category with its channels. */
data class LiveCategory(
    val category: String,
    val channels: List<Channel> = emptyList(),
)
