package com.elsazo.app.data.api

import com.google.gson.annotations.SerializedName

/** Pre-login config from the backend. Fields missing from the response keep the defaults below. */
data class AppConfig(
    @SerializedName("app_name") val appName: String? = null,
    @SerializedName("welcome_message") val welcomeMessage: String? = null,
    val logo: String? = null,
    val background: String? = null,
    @SerializedName("intro_image") val introImage: String? = null, // intro wallpaper
    // Intro: a hosted video or an animated GIF.
    @SerializedName("intro_type") val introType: String? = null,
    @SerializedName("intro_video") val introVideo: String? = null, // video URL
    // Background overlay tuning (dim intensity + tint color).
    @SerializedName("bg_opacity") val bgOpacity: Int? = null,
    @SerializedName("bg_overlay_color") val bgOverlayColor: String? = null,
    /** Web-layout VOD categories, mirrored as home rows. Null -> no extra rows. */
    @SerializedName("web_sections") val webSections: List<WebSection>? = null,
    /** URL of the adult website; null when there is none. */
    @SerializedName("adult_search_url") val adultSearchUrl: String? = null,
    /** Days-before-expiry to start warning; null -> use the local setting. */
    @SerializedName("expiry_warn_days") val expiryWarnDays: Int? = null,
    @SerializedName("expiry_warn_title") val expiryWarnTitle: String? = null,
    @SerializedName("expiry_warn_message") val expiryWarnMessage: String? = null,
    @SerializedName("expired_title") val expiredTitle: String? = null,
    @SerializedName("expired_message") val expiredMessage: String? = null,
    @SerializedName("offline_message") val offlineMessage: String? = null,
    // ── Provider credentials ──
    /** DNS base for the user's provider. Null = not provisioned yet. */
    val dns: String? = null,
    /** Raw "UA::referer" or bare UA, sent on stream fetches; null = defaults. */
    @SerializedName("playback_agent") val playbackAgent: String? = null,
    /** Fallback license code when Settings holds none. */
    @SerializedName("license_code") val licenseCode: String? = null,
    // ── Per-app accent colors ──
    /** Color overrides for the accent, the focus outline and text on an accent-colored
     *  surface. Null = built-in theme. */
    @SerializedName("icon_color") val iconColor: String? = null,
    @SerializedName("outline_color") val outlineColor: String? = null,
    @SerializedName("text_color") val textColor: String? = null,
    /** Solid color for the section/category tiles; null = default. */
    @SerializedName("tile_color") val tileColor: String? = null,
    // ── Player behaviour ────────────────────
    /** Binge mode: countdown card at the end of an episode that plays the next one
     *  automatically at 0. */
    @SerializedName("autoplay_next") val autoplayNext: Boolean = true,
    /** Seconds the next-episode countdown runs before auto-playing. */
    @SerializedName("next_countdown") val nextCountdown: Int = 12,
    // Intro-skip ("skip intro" pill): on/off, the % of the movie where the intro is
    // assumed to be over, and the window in which markers are trusted.
    @SerializedName("skip_intro") val skipIntro: Boolean = true,
    @SerializedName("intro_skip") val introSkip: Int = 85,
    @SerializedName("intro_window") val introWindow: Int = 120,
    // Downloads: whether the client may fetch/play offline copies, and the days
    // after which a finished download is treated as expired.
    @SerializedName("downloads_enabled") val downloadsEnabled: Boolean = true,
    @SerializedName("download_days") val downloadDays: Int = 30,
    /** Include the system "Continue Watching" + "Favorites" rows on the home screen. */
    @SerializedName("system_sections") val systemSections: Boolean = false,
    /** Max simultaneous tabs in multi-view. */
    @SerializedName("multiview_max") val multiviewMax: Int? = null,
    /** Home layout switch (1..HOME_LAYOUT_COUNT). */
    @SerializedName("home_layout") val homeLayout: Int? = null,
    /** Catalog layout switch (1 | 2). */
    @SerializedName("catalog_layout") val catalogLayout: Int? = null,
    /** Live-TV layout switch (1 | 2). */
    @SerializedName("live_layout") val liveLayout: Int? = null,
    /** Primary brand color. Null = built-in color. */
    @SerializedName("primary_color") val primaryColor: String? = null,
    /** True when a PIN is provisioned for the app. */
    @SerializedName("has_pin") val hasPin: Boolean = false
)
