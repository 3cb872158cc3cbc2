package com.elsazo.app.data.api

/** One live category with its channels; every parameter has a default, so a missing channels key keeps the empty list. */
data class LiveCategory(
    val category: String = "",
    val channels: List<Channel> = emptyList(),
)
