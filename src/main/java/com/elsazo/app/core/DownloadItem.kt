package com.elsazo.app.core

/**
 * Un contenido descargado para ver sin conexión (película o episodio).
 */
data class DownloadItem(
    val type: String,            // "movie" | "episode"
    val id: Int,                 // VOD: id propio. SERIES: id del episodio.
    val ext: String? = null,
    val seriesId: Int? = null,   // solo series
    val title: String? = null,
    val poster: String? = null,
    val path: String,            // ruta del archivo local
    val sizeBytes: Long = 0L,
    val downloadedAt: Long = 0L, // ms
    val expiresAt: Long = 0L     // ms
)
