/*
 * Keeps favorites in private SharedPreferences: live TV as a string set of ids, and VOD and series
 * as JSON lists of FavItem under separate keys chosen by type. Every query re-reads and parses the
 * stored value. Each toggle rewrites the whole set or list asynchronously with apply.
 */
package com.elsazo.app.core

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Favoritos persistentes. Favoritos de TV en StringSet. */
class FavoritesStore(context: Context) {
    private val prefs = context.getSharedPreferences("raid_favs", Context.MODE_PRIVATE)
    private val gson = Gson()

    // ---- TV en vivo (IDs) ----
    fun ids(): Set<Int> =
        prefs.getStringSet("live", emptySet())?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()
    fun isFav(id: Int): Boolean = ids().contains(id)
    fun toggle(id: Int): Boolean {
        val s = ids().toMutableSet()
        // Returns the new state: false when the id was removed, true when it was added.
        val nowFav = if (s.contains(id)) { s.remove(id); false } else { s.add(id); true }
        prefs.edit().putStringSet("live", s.map { it.toString() }.toSet()).apply()
        return nowFav
    }

    // ---- VOD / Series (objetos con título/poster) ----
    private fun keyFor(type: String) = if (type == "series") "fav_series" else "fav_vod"

    fun items(type: String): List<FavItem> {
        val raw = prefs.getString(keyFor(type), null) ?: return emptyList()
        // Unparseable or null JSON yields an empty list, which the next toggle then overwrites.
        return runCatching {
            gson.fromJson<List<FavItem>>(raw, object : TypeToken<List<FavItem>>() {}.type)
        }.getOrNull() ?: emptyList()
    }

    fun isItemFav(type: String, id: Int): Boolean = items(type).any { it.id == id }

    fun toggleItem(item: FavItem): Boolean {
        val list = items(item.type).toMutableList()
        val i = list.indexOfFirst { it.id == item.id }
        // New favorites are inserted at index 0, so lists read newest first.
        val nowFav = if (i >= 0) { list.removeAt(i); false } else { list.add(0, item); true }
        prefs.edit().putString(keyFor(item.type), gson.toJson(list)).apply()
        return nowFav
    }
}
