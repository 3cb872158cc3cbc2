/*
 * Keeps the record of finished downloads as one JSON array in private SharedPreferences, matching
 * entries by type and id. Every read parses the whole array again, and every change rewrites it
 * under the object's lock. Removing or purging an entry also deletes its file.
 */
package com.elsazo.app.core

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

class DownloadStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("raid_downloads", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val KEY = "items"

    fun all(): List<DownloadItem> {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        // A missing or unreadable value gives an empty list instead of an error.
        return runCatching { gson.fromJson<List<DownloadItem>>(raw, object : TypeToken<List<DownloadItem>>() {}.type) }
            .getOrNull() ?: emptyList()
    }

    private fun k(type: String, id: Int) = "$type:$id"

    fun get(type: String, id: Int): DownloadItem? = all().firstOrNull { k(it.type, it.id) == k(type, id) }

    private fun write(list: List<DownloadItem>) {
        // apply() updates the in-memory preferences at once, so the next all() already sees the
        // new list.
        prefs.edit().putString(KEY, gson.toJson(list)).apply()
    }

    // Synchronized: each change reads and rewrites the whole list, and downloads finish on several
    // threads.
    @Synchronized fun save(item: DownloadItem) {
        // Saving the same type and id again replaces the old entry and moves it to the front.
        val list = all().filterNot { k(it.type, it.id) == k(item.type, item.id) }.toMutableList()
        list.add(0, item)
        write(list)
    }

    @Synchronized fun remove(type: String, id: Int) {
        all().firstOrNull { k(it.type, it.id) == k(type, id) }
            ?.let { runCatching { File(it.path).delete() } }
        write(all().filterNot { k(it.type, it.id) == k(type, id) })
    }

    /** Borra las descargas vencidas (fecha pasada) + sus archivos. */
    @Synchronized fun purgeExpired(): Int {
        val now = System.currentTimeMillis()
        // Only past dates count as expired. With now = 1000, an expiresAt of 999 is purged, but
        // 1000 and 0 are kept.
        val (expired, keep) = all().partition { it.expiresAt in 1..(now - 1) }   // 0 = ilimitado (nunca vence)
        expired.forEach { runCatching { File(it.path).delete() } }
        if (expired.isNotEmpty()) write(keep)
        return expired.size
    }

    fun totalBytes(): Long = all().sumOf { it.sizeBytes }
}
