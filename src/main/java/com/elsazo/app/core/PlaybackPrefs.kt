package com.elsazo.app.core

import android.content.Context
import androidx.media3.ui.AspectRatioFrameLayout

/**
 * Preferencias persistentes de reproducción (audio, subtítulos, imagen,
 * búfer, decodificación y superficie de video).
 */
class PlaybackPrefs(context: Context) {

    /**
     * Renaming this file, or any key below, loses every saved setting, since the getters then fall
     * back to their defaults.
     */
    private val prefs = context.getSharedPreferences("raid_playback", Context.MODE_PRIVATE)

    // ── Audio ──
    /** Código ISO de idioma preferido. "auto" = dejar lo que envíe el canal. */
    var audioLang: String
        get() = prefs.getString("audio_lang", "auto") ?: "auto"
        set(v) { prefs.edit().putString("audio_lang", v).apply() }

    // ── Subtítulos ──
    /** Código ISO de idioma preferido. "off" = desactivados. */
    var subLang: String
        get() = prefs.getString("sub_lang", "off") ?: "off"
        set(v) { prefs.edit().putString("sub_lang", v).apply() }

    /** Tamaño del texto de subtítulos, de 6 a 20 (por defecto 11). */
    var subSizeNum: Int
        get() = prefs.getInt("sub_size_num", 11).coerceIn(SUB_SIZE_MIN, SUB_SIZE_MAX)
        set(v) { prefs.edit().putInt("sub_size_num", v.coerceIn(SUB_SIZE_MIN, SUB_SIZE_MAX)).apply() }

    /** Color del texto de subtítulos, en formato #RRGGBB (default blanco). */
    var subTextColor: String
        get() = prefs.getString("sub_text_color", "#FFFFFF") ?: "#FFFFFF"
        set(v) { prefs.edit().putString("sub_text_color", v).apply() }

    /** Color de fondo detrás del texto de subtítulos, en formato #AARRGGBB
     *  (puede llevar alfa para ser translúcido). Cadena vacía = sin fondo. */
    var subBgColor: String
        get() = prefs.getString("sub_bg_color", "") ?: ""
        set(v) { prefs.edit().putString("sub_bg_color", v).apply() }

    // ── Modo de imagen ──
    /** 0 = ajustar (fit, sin recorte), 1 = llenar (zoom, sin barras), 2 = estirar. */
    var resizeMode: Int
        get() = prefs.getInt("resize_mode", 0)
        set(v) { prefs.edit().putInt("resize_mode", v).apply() }

    // ── Perfil de búfer (streams en vivo) ──
    /** 0 = automático · 1 = medio · 2 = alto · 3 = extremo. */
    var bufferProfile: Int
        get() = prefs.getInt("buffer_profile", 0).coerceIn(0, 3)
        set(v) { prefs.edit().putInt("buffer_profile", v.coerceIn(0, 3)).apply() }

    // ── Modo de decodificación ──
    /** 0 = automático, 1 = software. */
    var decoderMode: Int
        get() = prefs.getInt("decoder_mode", 0).coerceIn(0, 1)
        set(v) { prefs.edit().putInt("decoder_mode", v.coerceIn(0, 1)).apply() }

    // ── Superficie de video ──
    /** 0 = automática, 1 = SurfaceView, 2 = TextureView. */
    var videoSurface: Int
        get() = prefs.getInt("video_surface", 0).coerceIn(0, 2)
        set(v) { prefs.edit().putInt("video_surface", v.coerceIn(0, 2)).apply() }

    // ── Actualización descartada ──
    /** Código de versión que el usuario decidió saltar. */
    var skippedUpdateCode: Int
        get() = prefs.getInt("skipped_update_code", 0)
        set(v) { prefs.edit().putInt("skipped_update_code", v).apply() }

    // ── Navegador con bloqueo de anuncios ──
    /** Activa el bloqueo de anuncios en la pestaña web (activado por defecto). */
    var webAdblock: Boolean
        get() = prefs.getBoolean("web_adblock", true)
        set(v) { prefs.edit().putBoolean("web_adblock", v).apply() }

    /** Tamaño del texto de subtítulos como fracción (6..20 → 0.03..0.10). */
    val subFraction: Float get() = subSizeNum.coerceIn(SUB_SIZE_MIN, SUB_SIZE_MAX) / 200f

    /** Color del texto de subtítulos como entero ARGB (blanco si no se puede leer). */
    val subTextColorInt: Int
        get() = runCatching { android.graphics.Color.parseColor(subTextColor) }
            .getOrDefault(android.graphics.Color.WHITE)

    /** Color de fondo de subtítulos como entero ARGB (con alfa). Cadena vacía
     *  → Color.TRANSPARENT (sin fondo). */
    val subBgColorInt: Int
        get() = if (subBgColor.isBlank()) android.graphics.Color.TRANSPARENT
        else runCatching { android.graphics.Color.parseColor(subBgColor) }
            .getOrDefault(android.graphics.Color.TRANSPARENT)

    companion object {
        const val SUB_SIZE_MIN = 6
        const val SUB_SIZE_MAX = 20

        /** Opciones del selector de audio (código ISO, etiqueta visible). */
        val AUDIO_OPTIONS = listOf("auto" to "Automático", "spa" to "Español", "eng" to "Inglés")
        /** Opciones del selector de subtítulos. */
        val SUB_OPTIONS = listOf("off" to "Desactivados", "spa" to "Español", "eng" to "Inglés")

        // An unknown code shows "Automático", matching the "auto" default of audioLang; subLabel
        // does the same with "Desactivados".
        fun audioLabel(code: String) = AUDIO_OPTIONS.firstOrNull { it.first == code }?.second ?: "Automático"
        fun subLabel(code: String) = SUB_OPTIONS.firstOrNull { it.first == code }?.second ?: "Desactivados"

        /** Paleta de colores de texto para subtítulos: (hex #RRGGBB, etiqueta). */
        val SUB_TEXT_COLORS = listOf(
            "#FFFFFF" to "Blanco",
            "#FFEB3B" to "Amarillo",
            "#000000" to "Negro",
            "#FF3B4E" to "Rojo",
            "#4CAF50" to "Verde",
            "#29B6F6" to "Azul",
            "#FF9800" to "Naranja",
        )

        /** Paleta de colores de fondo de subtítulos (hex con alfa
         *  o vacío, etiqueta). "" = ninguno (transparente). */
        val SUB_BG_COLORS = listOf(
            "" to "Ninguno",
            "#000000" to "Negro",
            "#80000000" to "Negro translúcido",
            "#FFFFFF" to "Blanco",
            "#555555" to "Gris",
        )

        /** Etiqueta legible de un color de la paleta (o el hex crudo si no está). */
        fun colorLabel(list: List<Pair<String, String>>, hex: String): String =
            list.firstOrNull { it.first.equals(hex, ignoreCase = true) }?.second
                ?: if (hex.isBlank()) "Ninguno" else hex

        /** Siguiente color de una paleta, cíclicamente. */
        fun nextColor(list: List<Pair<String, String>>, hex: String): String {
            // Matching ignores case, so "#ffeb3b" finds "#FFEB3B".
            val i = list.indexOfFirst { it.first.equals(hex, ignoreCase = true) }
            // An unlisted hex (i = -1) goes to the first entry, and the last entry wraps to the
            // first: with 7 colors, i = 6 gives 7 % 7 = 0. An empty palette makes the modulo
            // throw.
            return list[(if (i < 0) 0 else i + 1) % list.size].first
        }

        val RESIZE_LABELS = listOf("Ajustar", "Llenar", "Estirar")
        // Out-of-range modes show the first label, just as resizeExo treats them as fit.
        fun resizeLabel(m: Int) = RESIZE_LABELS.getOrNull(m) ?: "Ajustar"

        /** Siguiente modo de imagen, cíclicamente. */
        fun nextResize(m: Int) = (m + 1) % RESIZE_LABELS.size

        /** Aspecto que aplica cada modo sobre la superficie de video. */
        fun resizeExo(m: Int): Int = when (m) {
            // Media3's ZOOM keeps the aspect ratio and crops, which gives the "Llenar" result with
            // no bars.
            1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            // Media3's FILL ignores the aspect ratio and stretches, which gives "Estirar".
            2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }

        // The list size sets how long the nextBuffer cycle is. It must stay equal to the 0..3
        // range enforced in bufferProfile: from 3, (3 + 1) % 4 = 0.
        val BUFFER_LABELS = listOf("Automático", "Medio", "Alto", "Extremo")
        fun bufferLabel(p: Int) = BUFFER_LABELS.getOrNull(p) ?: "Automático"

        /** Siguiente perfil de búfer, cíclicamente. */
        fun nextBuffer(p: Int) = (p + 1) % BUFFER_LABELS.size

        // The two entries match the 0..1 range enforced in decoderMode.
        val DECODER_LABELS = listOf("Automático", "Software")
        fun decoderLabel(m: Int) = DECODER_LABELS.getOrNull(m) ?: "Automático"

        /** Siguiente modo de decodificación, cíclicamente. */
        fun nextDecoder(m: Int) = (m + 1) % DECODER_LABELS.size

        // The three entries match the 0..2 range enforced in videoSurface.
        val SURFACE_LABELS = listOf("Automático", "SurfaceView", "TextureView")
        fun surfaceLabel(m: Int) = SURFACE_LABELS.getOrNull(m) ?: "Automático"

        /** Siguiente superficie de video, cíclicamente. */
        fun nextSurface(m: Int) = (m + 1) % SURFACE_LABELS.size

        /** Mapeo de perfil → duraciones de búfer en ms. */
        fun liveBuffer(p: Int): IntArray = when (p) {
            // Every profile returns four millisecond values in the same order, because callers
            // read them by index. Each higher profile raises all four, and any unknown profile
            // gets the automatic values.
            1 -> intArrayOf(20_000, 60_000, 1_000, 5_000)
            2 -> intArrayOf(30_000, 90_000, 1_500, 8_000)
            3 -> intArrayOf(45_000, 120_000, 2_500, 12_000)
            else -> intArrayOf(12_000, 45_000, 700, 3_500)    // automático
        }

        /** Códigos ISO equivalentes a cada idioma "común". */
        fun isoVariants(code: String): List<String> = when (code) {
            "spa" -> listOf("spa", "es", "lat")
            "eng" -> listOf("eng", "en")
            else  -> emptyList()
        }
    }
}
