/*
 * Turns a free-form icon key into a Material ImageVector. It normalises the key, then matches it
 * against fixed groups of synonyms, each group sharing one icon, and falls back to the Language
 * icon.
 */
package com.elsazo.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.OndemandVideo
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

/** Maps an icon key (optionally prefixed with "ti-") to a Material icon; unknown or null keys get Language. */
fun webIconFor(key: String?): ImageVector {
    // Lowercasing runs before removePrefix, and removePrefix is case-sensitive, so "TI-Movie"
    // still becomes "movie". Only one leading "ti-" is stripped, so "ti-ti-star" stays "ti-star"
    // and gets the fallback.
    val k = key?.lowercase()?.removePrefix("ti-") ?: return Icons.Filled.Language
    // Matching is exact on the normalised key, so unlisted variants such as "movies" or "songs"
    // map to Language. To add an alias, put it in exactly one branch, because when returns the
    // first branch that matches.
    return when (k) {
        "soccer", "sports", "ball" -> Icons.Filled.SportsSoccer
        "film", "movie" -> Icons.Filled.Movie
        "news", "article" -> Icons.Filled.Article
        "gamepad", "games" -> Icons.Filled.SportsEsports
        "music", "note" -> Icons.Filled.MusicNote
        "radio", "live" -> Icons.Filled.Radio
        "heart", "favorite" -> Icons.Filled.Favorite
        "video", "videocam" -> Icons.Filled.OndemandVideo
        "public", "world", "globe" -> Icons.Filled.Public
        "books", "book" -> Icons.Filled.MenuBook
        "shop", "cart" -> Icons.Filled.ShoppingCart
        "youtube", "smartdisplay", "play" -> Icons.Filled.SmartDisplay
        "smartphone", "phone" -> Icons.Filled.Smartphone
        "computer", "pc" -> Icons.Filled.Computer
        "star" -> Icons.Filled.Star
        "search" -> Icons.Filled.Search
        "podcast", "mic" -> Icons.Filled.Mic
        "chat" -> Icons.Filled.Chat
        "home" -> Icons.Filled.Home
        "link" -> Icons.Filled.Link
        "livetv", "tv" -> Icons.Filled.LiveTv
        else -> Icons.Filled.Language
    }
}
