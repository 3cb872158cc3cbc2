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
 * Descargas en segundo plano mientras la app corre (scope propio, independiente de la
 * navegación) + seguimiento del progreso para la UI.
 */
class DownloadManager(
    private val filesDir: File,
    private val store: DownloadStore
) {
    /** clave "type:id" -> progreso 0..1 (o -1 si hubo error, ausente si terminó/inactiva) */
    val active: SnapshotStateMap<String, Float> = mutableStateMapOf()
    val activeTitles: SnapshotStateMap<String, String> = mutableStateMapOf()   // clave -> título legible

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

    /** Inicia la descarga si no está ya en curso ni ya descargada. */
    fun start(type: String, id: Int, ext: String?, seriesId: Int?, title: String?, poster: String?) {
        val k = key(type, id)
        // An entry at -1 (failed) does not block a new start, so a failed download can be retried.
        if (active[k]?.let { it >= 0f } == true) return                  // ya en curso
        if (store.get(type, id) != null) return                          // ya disponible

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
                val days = ServiceLocator.branding.downloadDays                 // 0=ilimitado
                // The L suffix keeps the product Long, for example 30 days gives 2_592_000_000 ms,
                // beyond Int range.
                val expiresAt = if (days > 0) now + days * 86_400_000L else 0L  // excluye explícitamente 0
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
     * Cancela: la descarga se interrumpe Y NO se registra, así que no aparece en la
     * página Descargas. Se borra el archivo de destino conocido.
     */
    fun cancel(type: String, id: Int) {
        val k = key(type, id)
        cancelFlags[k]?.set(true)        // bandera de cancelación que lee el bucle de descarga
        jobs[k]?.cancel()                // corta también la corrutina
        // Borrado del archivo parcial (usa el dest conocido).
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
