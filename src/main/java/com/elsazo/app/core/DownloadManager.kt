package com.elsazo.app.core

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.Outcome
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Downloads en arrière-plan tant que l'app tourne (scope propre, indépendant de la
 * navigation) + suivi de progression pour l'UI.
 */
class DownloadManager(
    private val filesDir: File,
    private val store: DownloadStore
) {
    /** clé "type:id" -> progression 0..1 (ou -1 si erreur, absent si terminé/inactif) */
    val active: SnapshotStateMap<String, Float> = mutableStateMapOf()
    val activeTitles: SnapshotStateMap<String, String> = mutableStateMapOf()   // clé -> titre lisible

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Concurrent maps: a job's own cleanup runs on an I/O thread while start and cancel run on the
    // caller's.
    private val jobs = ConcurrentHashMap<String, Job>()
    private val cancelFlags = ConcurrentHashMap<String, AtomicBoolean>()
    private val dests = ConcurrentHashMap<String, File>()

    private fun key(type: String, id: Int) = "$type:$id"

    fun progress(type: String, id: Int): Float? = active[key(type, id)]
    fun isActive(type: String, id: Int) = active.containsKey(key(type, id))
    fun hasActive() = active.values.any { it >= 0f }

    /** Lance le téléchargement si pas déjà en cours ni déjà téléchargé. */
    fun start(type: String, id: Int, ext: String?, seriesId: Int?, title: String?, poster: String?) {
        val k = key(type, id)
        // An entry at -1 (failed) does not block a new start, so a failed download can be retried.
        if (active[k]?.let { it >= 0f } == true) return                  // déjà en cours
        if (store.get(type, id) != null) return                          // déjà disponible

        active[k] = 0f
        activeTitles[k] = title ?: "$type-$id"
        val cancel = AtomicBoolean(false)
        cancelFlags[k] = cancel

        jobs[k] = scope.launch {
            try {
                val url = when (val urlRes = ServiceLocator.repository.playUrl(type, id, ext)) {
                    is Outcome.Ok -> urlRes.data
                    is Outcome.Err -> throw RuntimeException(urlRes.message)
                }

                val dir = File(filesDir, "downloads")
                val dest = File(dir, "$type-$id.${ext ?: "mp4"}")
                // Recorded only once the URL has resolved; a cancel before this point has no file
                // to delete.
                dests[k] = dest

                Downloader.download(url, dest, ServiceLocator.branding.playbackAgent, { cancel.get() }) { p -> active[k] = p }

                val now = System.currentTimeMillis()
                val days = ServiceLocator.branding.downloadDays                 // 0=illimité
                // The L suffix keeps the product Long, for example 30 days gives 2_592_000_000 ms,
                // beyond Int range.
                val expiresAt = if (days > 0) now + days * 86_400_000L else 0L  // exclut explicitement 0
                store.save(
                    DownloadItem(
                        type, id, ext, seriesId, title, poster,
                        dest.absolutePath, dest.length(), now, expiresAt
                    )
                )
                cleanup(k)
                active.remove(k)
            } catch (e: DownloadCancelledException) {
                // This branch deletes no file; cancel() removes the partial file itself.
                cleanup(k); active.remove(k)
            } catch (e: Exception) {
                // A cancel() during the URL lookup ends the job with a cancellation, not a failure:
                // cancel() has already cleared this download.
                if (cancel.get()) return@launch
                // The -1 stays in active, so isActive() still reports true, but hasActive()
                // ignores it.
                cleanup(k); active[k] = -1f
            }
        }
    }

    /**
     * Annule : le téléchargement est interrompu ET n'est PAS enregistré, donc invisible
     * de la page Téléchargements. Le fichier de destination connu est supprimé.
     */
    fun cancel(type: String, id: Int) {
        val k = key(type, id)
        cancelFlags[k]?.set(true)        // flag d'annulation lu par la boucle de téléchargement
        jobs[k]?.cancel()                // coupe aussi la coroutine
        // Suppression du fichier partiel (utilise le dest connu).
        dests[k]?.let { d -> runCatching { if (d.exists()) d.delete() } }
        cleanup(k)
        active.remove(k)
    }
    /**
     * Iterates over a copy because cancel() removes keys from active; a key whose id part is not
     * an integer is skipped.
     */
    fun cancelAll() { active.keys.toList().forEach { val p = it.split(":"); p.getOrNull(1)?.toIntOrNull()?.let { i -> cancel(p[0], i) } } }

    private fun cleanup(k: String) { jobs.remove(k); cancelFlags.remove(k); dests.remove(k); activeTitles.remove(k) }
}
