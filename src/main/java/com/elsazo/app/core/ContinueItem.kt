package com.elsazo.app.core

/**
 * Un ítem de "Seguir viendo": progreso guardado por VOD (película o episodio).
 * Se persiste en SharedPreferences como JSON.
 */
data class ContinueItem(
    val type: String,            // "movie" | "episode"
    val id: Int,                 // VOD: id propio. SERIES: id del episodio actual.
    val ext: String? = null,
    val seriesId: Int? = null,   // solo series
    val title: String? = null,   // nombre a mostrar en la card
    val poster: String? = null,  // logo/cover
    val position: Long = 0L,     // ms vistos
    val duration: Long = 0L,     // ms totales
    val updatedAt: Long = 0L
)
