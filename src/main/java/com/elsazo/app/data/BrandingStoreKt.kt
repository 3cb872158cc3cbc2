@file:JvmName("BrandingStoreKt")

package com.elsazo.app.data

import androidx.compose.ui.graphics.Color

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
