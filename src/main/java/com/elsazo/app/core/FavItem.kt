package com.elsazo.app.core

/** Favorito de Películas/Series. type = "series" para series; cualquier otro valor se trata como VOD. */
data class FavItem(
    val id: Int,
    val type: String,
    val title: String? = null,
    val poster: String? = null
)
