package com.elsazo.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.elsazo.app.data.api.Announcement
import com.elsazo.app.data.api.AppConfig
import com.elsazo.app.data.api.WebSection
import com.elsazo.app.ui.HomePref
import com.elsazo.app.ui.theme.RaidBg
import com.elsazo.app.ui.theme.RaidRed

/**
 * Estado reactivo de la configuración de marca cargada del servidor; la UI lo lee/observa.
 */
class BrandingStore {
    /**
     * Only load can set these. Compose reads of this state recompose when load writes it.
     */
    var config by mutableStateOf<AppConfig?>(null)
        private set
    var announcements by mutableStateOf<List<Announcement>>(emptyList())
        private set
    var loaded by mutableStateOf(false)
        private set
    /** Si ya se mostraron los comunicados. */
    var announcementsShown = false

    /**
     * A blank server string counts as unset, so an empty appName still shows the default.
     */
    val appName: String get() = config?.appName?.takeIf { it.isNotBlank() } ?: "RAID TV"
    val welcome: String? get() = config?.welcomeMessage?.takeIf { it.isNotBlank() }
    val logo: String? get() = config?.logo?.takeIf { it.isNotBlank() }
    val background: String? get() = config?.background?.takeIf { it.isNotBlank() }
    val intro: String? get() = config?.introImage?.takeIf { it.isNotBlank() }
    /** Tipo de intro; "logo" por defecto. */
    val introType: String get() = config?.introType?.takeIf { it.isNotBlank() } ?: "logo"
    val introVideo: String? get() = config?.introVideo?.takeIf { it.isNotBlank() }
    /** Opacidad 0..1 del velo sobre el fondo (0 = fondo nítido). */
    val bgOverlayAlpha: Float get() = (config?.bgOpacity ?: 80).coerceIn(0, 100) / 100f
    /** Color del velo (por defecto un casi-negro). */
    val bgOverlayColor: Color get() = parseHexColor(config?.bgOverlayColor) ?: RaidBg
    /** User-Agent (o "UA::referer") de las descargas de streams; null si no está configurado. */
    val playbackAgent: String? get() = config?.playbackAgent?.takeIf { it.isNotBlank() }
    val offlineMessage: String get() =
        config?.offlineMessage?.takeIf { it.isNotBlank() }
            ?: "Este canal se encuentra offline. Estamos trabajando para reanudarlo lo más pronto posible."

    val accent: Color get() = parseHexColor(config?.primaryColor) ?: RaidRed
    /**
     * An unset or invalid icon color follows accent, so it tracks primaryColor and then RaidRed.
     */
    val iconColor: Color get() = parseHexColor(config?.iconColor) ?: accent
    val outline: Color get() = parseHexColor(config?.outlineColor) ?: Color.White
    val textColor: Color get() = parseHexColor(config?.textColor) ?: Color.White
    val tileColor: Color get() = parseHexColor(config?.tileColor) ?: Color(0xFF15100F)

    val autoplayNext: Boolean get() = config?.autoplayNext ?: true
    /**
     * These numbers are not range-checked; any value the server sends passes through as is.
     */
    val nextCountdown: Int get() = config?.nextCountdown ?: 12
    val skipIntro: Boolean get() = config?.skipIntro ?: true
    val introSkip: Int get() = config?.introSkip ?: 85
    val introWindow: Int get() = config?.introWindow ?: 120

    val downloadsEnabled: Boolean get() = config?.downloadsEnabled ?: true
    val downloadDays: Int get() = config?.downloadDays ?: 30
    /** true = las secciones del Inicio las manda el admin. */
    val systemSectionsManaged: Boolean get() = config?.systemSections ?: false
    /** Máximo de canales simultáneos en el mosaico (1..9). */
    val multiviewMax: Int get() = (config?.multiviewMax ?: 4).coerceIn(1, 9)
    /** Layout de TV en vivo (0 por defecto). */
    val liveLayout: Int get() = config?.liveLayout ?: 0

    /** Layout efectivo del Inicio: el guardado localmente si es válido; si no, el del admin. */
    val homeLayout: Int
        get() {
            val u = HomePref.userLayout
            // A local choice outside 1..HOME_LAYOUT_COUNT (e.g. 0) falls back to the admin value,
            // itself clamped: admin 7 gives 5.
            return if (u in 1..HOME_LAYOUT_COUNT) u else (config?.homeLayout ?: 1).coerceIn(1, HOME_LAYOUT_COUNT)
        }

    /** El layout configurado en el panel del admin, sin la preferencia local. */
    val homeLayoutPanel: Int get() = (config?.homeLayout ?: 1).coerceIn(1, HOME_LAYOUT_COUNT)

    /** Layout del catálogo (1..2). */
    val catalogLayout: Int get() = (config?.catalogLayout ?: 1).coerceIn(1, 2)

    /** Secciones web del Inicio. */
    val webSections: List<WebSection>
        get() = config?.webSections ?: emptyList()

    /** Buscador del adulto; null si no está configurado. */
    val adultSearchUrl: String? get() = config?.adultSearchUrl?.takeIf { it.isNotBlank() }

    // Textos configurables desde el admin.

    val expiryWarnDays: Int get() = (config?.expiryWarnDays ?: 5).coerceIn(1, 60)

    val expiryWarnTitle: String
        get() = config?.expiryWarnTitle?.takeIf { it.isNotBlank() } ?: "AVISO: TU CUENTA ESTÁ POR VENCER"

    val expiryWarnMessage: String
        get() = config?.expiryWarnMessage?.takeIf { it.isNotBlank() }
            ?: "Por favor contacta a tu proveedor para renovar tu servicio."

    val expiredTitle: String get() = config?.expiredTitle?.takeIf { it.isNotBlank() } ?: "SERVICIO SUSPENDIDO"

    val expiredMessage: String
        get() = config?.expiredMessage?.takeIf { it.isNotBlank() }
            ?: "Tu cuenta está vencida. Contacta a tu proveedor para reactivar el servicio."

    /**
     * Each call replaces its value only on Ok, so a failed call keeps the previous config or
     * announcements. loaded turns true even if both calls fail.
     */
    suspend fun load(repo: Repository) {
        (repo.appConfig() as? Outcome.Ok)?.let { config = it.data }
        (repo.announcements() as? Outcome.Ok)?.let { announcements = it.data }
        loaded = true
    }
}

/** Número de layouts del Inicio. */
const val HOME_LAYOUT_COUNT = 5

/** Parsea "#RRGGBB" / "#AARRGGBB" a un Color; null si no es válido. */
fun parseHexColor(hex: String?): Color? {
    val s = hex?.trim()?.removePrefix("#") ?: return null
    // Non-hex characters make toLong throw; runCatching turns that into null.
    return runCatching {
        when (s.length) {
            // Six digits get an opaque FF alpha: "336699" becomes 0xFF336699.
            6 -> Color(("FF" + s).toLong(16))
            8 -> Color(s.toLong(16))
            else -> null
        }
    }.getOrNull()
}
