/*
 * Pairs an ok flag, false by default, with EpgItem entries that default to an empty list.
 */
package com.elsazo.app.data.api

data class EpgResponse(
    val ok: Boolean = false,
    val epg: List<EpgItem> = emptyList(),
)
