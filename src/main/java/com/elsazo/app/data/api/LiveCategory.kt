package com.elsazo.app.data.api

/**
 * One live category with its channels. Every parameter has a default, so a category sent without a
 * channels key keeps the empty list.
 */
data class LiveCategory(
    val category: String = "",
    val channels: List<Channel> = emptyList(),
)
