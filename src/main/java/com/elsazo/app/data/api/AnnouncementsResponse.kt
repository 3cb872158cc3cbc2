/*
 * Wraps an announcement list with an ok flag and optional error text.
 */
package com.elsazo.app.data.api

data class AnnouncementsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val announcements: List<Announcement> = emptyList()
)
