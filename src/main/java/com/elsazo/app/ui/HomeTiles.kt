package com.elsazo.app.ui

import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.Section

/**
 * The locally-owned tiles — Continuar viendo / Descargas / Favoritos / Buscar /
 * Ajustes, plus the web links and the "Salir" exit tile — appended after the
 * given sections. A skin opts out of the system tiles with
 * `branding.systemSectionsManaged`.
 */
fun homeMenuTiles(sections: List<Section>): List<Section> {
    val b = ServiceLocator.branding
    // Read once per call; the tiles do not update when the store changes later.
    val hasContinue = ServiceLocator.continueStore.all().isNotEmpty()
    val out = ArrayList<Section>()

    // Web-managed sections, in panel order: drop "continue" when there's nothing
    // to continue, and "downloads" when the skin turned downloads off.
    for (s in sections) {
        when (s.slug) {
            "continue"  -> if (hasContinue) out.add(s)
            "downloads" -> if (b.downloadsEnabled) out.add(s)
            else        -> out.add(s)
        }
    }

    // Appended ONLY when the web doesn't manage them, and only those not
    // already present in `sections`.
    if (!b.systemSectionsManaged) {
        // Built from the input, not from out, so a web "continue" dropped as empty still stops the
        // local copy from being added.
        val present = sections.map { it.slug }.toHashSet()

        if ("continue" !in present && hasContinue)
            out.add(Section(slug = "continue", name = "Continuar viendo"))
        if ("downloads" !in present && b.downloadsEnabled)
            out.add(Section(slug = "downloads", name = "Descargas"))

        if ("favs" !in present)
            out.add(Section(slug = "favs", name = "Favoritos"))
        if ("search" !in present)
            out.add(Section(slug = "search", name = "Buscar"))
        if ("settings" !in present)
            out.add(Section(slug = "settings", name = "Ajustes"))
    }

    // Web links come off branding. Skip any row with nothing to open.
    b.webSections.forEachIndexed { i, w ->
        if (w.enabled && w.url.isNotBlank() && w.title.isNotBlank()) {
            // The slug uses the index in webSections, counting skipped rows, so each link keeps
            // its slug even when earlier rows are disabled.
            out.add(Section("web_$i", "web", w.title, w.icon, w.adult, w.url))
        }
    }

    // "Salir" is a local action that closes the app; it always comes last.
    out.add(Section(slug = "exit", name = "Salir"))
    return out
}
