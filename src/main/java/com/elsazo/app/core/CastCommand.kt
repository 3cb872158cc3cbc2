package com.elsazo.app.core

import org.json.JSONObject

/**
 * El JSON que viaja del teléfono (sender) a la TV (receiver):
 *   • type   — "movie" | "series" | "live"
 *   • id     — id del VOD o del stream del canal
 *   • ext    — contenedor
 *   • series — número de episodio
 *   • title  — título a mostrar
 */
data class CastCommand(
    val type: String,        // "movie" | "series" | "live"
    val id: Int,             // stream_id
    val ext: String? = null, // "mkv"
    val series: Int? = null, // número de episodio
    val title: String? = null,
) {
    /**
     * Nulls are written as "" and 0, so every key is always present. fromJson maps them back to
     * null.
     */
    fun toJson(): String = JSONObject().apply {
        put("type", type)
        put("id", id)
        put("ext", ext ?: "")
        put("series", series ?: 0)
        put("title", title ?: "")
    }.toString()

    /** Arma la ruta del reproductor para el comando. */
    fun toRoute(): String {
        val e = ext ?: ""
        // For series 42, ext "mkv", episode 3 this gives
        // "player/series/42?ext=mkv&series=3&start=0". Without an episode it gives "series=" with
        // an empty value.
        val s = series ?: 0
        return when (type) {
            "live" -> "player/live/$id"
            else -> "player/$type/$id?ext=$e&series=${if (s > 0) "$s" else ""}&start=0"
        }
    }

    companion object {
        const val SERVICE_TYPE = "_raidtvcast._tcp."

        /**
         * Malformed JSON or a missing or negative id yields null instead of throwing.
         */
        fun fromJson(s: String): CastCommand? = try {
            val o = JSONObject(s)
            CastCommand(
                type   = o.optString("type", "movie"),
                id     = o.optInt("id", -1),
                ext    = o.optString("ext", "").ifBlank { null },
                series = o.optInt("series", 0).takeIf { it > 0 },
                title  = o.optString("title", "").ifBlank { null },
            ).takeIf { it.id >= 0 }
        } catch (_: Throwable) { null }
    }
}
