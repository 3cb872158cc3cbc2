package com.elsazo.app.core

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Persistencia de "Seguir viendo". Una entrada única por (type,id) — VOD usa su id;
 * cada episodio de una serie es su propia entrada (id = episodeId). Se guarda como lista
 * JSON en SharedPreferences, ordenada más reciente primero, con tope para no crecer indefinido.
 */
class ContinueStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("raid_continue", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val KEY = "items"
    private val MAX = 40

    fun all(): List<ContinueItem> {
        // Missing or unparseable JSON reads as an empty list, and the next save then overwrites
        // the stored list.
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        return try {
            val t = object : TypeToken<List<ContinueItem>>() {}.type
            gson.fromJson(raw, t) ?: emptyList()
        } catch (e: Throwable) { emptyList() }
    }

    /**
     * Type is part of the key, so a VOD and an episode with the same numeric id stay separate
     * entries.
     */
    private fun key(type: String, id: Int) = "$type:$id"

    /** Progreso guardado de un ítem concreto, o null si no hay ninguno. */
    fun get(type: String, id: Int): ContinueItem? =
        all().firstOrNull { key(it.type, it.id) == key(type, id) }

    /** Upsert: deja el ítem al frente (por updatedAt = ahora). */
    fun save(item: ContinueItem) {
        // Dropping any earlier entry with the same key keeps one entry per key.
        val list = all().filter { key(it.type, it.id) != key(item.type, item.id) }.toMutableList()
        list.add(0, item.copy(updatedAt = System.currentTimeMillis()))
        // The list is newest first, so trimming the tail drops the oldest entries past MAX.
        while (list.size > MAX) list.removeAt(list.size - 1)
        prefs.edit().putString(KEY, gson.toJson(list)).apply()
    }

    fun remove(type: String, id: Int) {
        val list = all().filter { key(it.type, it.id) != key(type, id) }
        prefs.edit().putString(KEY, gson.toJson(list)).apply()
    }

    fun clear() = prefs.edit().remove(KEY).apply()

    /** Fracción vista 0f..1f (para la barra de progreso). */
    fun fraction(item: ContinueItem): Float =
        if (item.duration > 0) (item.position.toFloat() / item.duration).coerceIn(0f, 1f) else 0f
}
