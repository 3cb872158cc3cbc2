/*
 * Streams an HTTP response body into dest in 64 KiB chunks over one shared OkHttp client, and sets
 * User-Agent only when a non-blank one is given. Progress is bytes written divided by
 * Content-Length, and it is reported only when that length is positive. Cancellation is checked
 * before each chunk is written. A cancelled download cancels the call, deletes the partial file
 * and rethrows.
 */
package com.elsazo.app.core

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Descarga un archivo por HTTP hacia [dest], reportando progreso en [0f..1f].
 * [isCancelled] se consulta durante la copia: si devuelve true, se aborta la
 * descarga entre buffers (lanza [DownloadCancelledException]).
 *
 * Bloqueante: llamar desde un hilo de fondo.
 */
object Downloader {

    /**
     * Shared by all downloads: each call gets up to 30 s to connect and up to 60 s per read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    @Throws(DownloadCancelledException::class, IOException::class)
    fun download(
        url: String,
        dest: File,
        userAgent: String?,
        isCancelled: () -> Boolean = { false },
        onProgress: (Float) -> Unit
    ) {
        val rb = Request.Builder().url(url)
        if (!userAgent.isNullOrBlank()) rb.header("User-Agent", userAgent)
        val call = client.newCall(rb.build())
        try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code}")
                val body = resp.body ?: throw RuntimeException("Respuesta vacía")
                val total = body.contentLength()
                dest.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    dest.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        var n = input.read(buf)
                        while (n >= 0) {
                            if (isCancelled()) {
                                out.flush()
                                throw DownloadCancelledException()
                            }
                            out.write(buf, 0, n)
                            done += n
                            // For example, 32768 of 131072 bytes reports 0.25. The clamp holds the
                            // value at 1 if more bytes arrive than were declared.
                            if (total > 0) onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                            n = input.read(buf)
                        }
                        out.flush()
                    }
                }
            }
        } catch (e: DownloadCancelledException) {
            // Only cancellation cleans up. HTTP errors, a missing body or IO errors propagate and
            // leave any partial file in place.
            runCatching { call.cancel() }
            runCatching { if (dest.exists()) dest.delete() }
            throw e
        }
    }
}
