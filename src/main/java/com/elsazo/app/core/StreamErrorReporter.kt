/*
 * Turns ExoPlayer playback failures into short Spanish messages for the user and sends one report
 * per failure to the server's stream-error endpoint. reasonFor and timeoutReason produce the
 * message text. report takes that text with a type, channel id and error code, then posts JSON on
 * a background thread. The HTTP client and the set of already-reported keys are shared for the
 * whole process.
 */
package com.elsazo.app.core

import android.os.Build
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.TimeUnit

/**
 * Traduce un fallo de reproducción (código de ExoPlayer) a un motivo en
 * español sencillo, y lo envía al servidor.
 *
 * Deduplicado por proceso: un mismo tipo+canal+código no se reporta más de
 * una vez.
 */
object StreamErrorReporter {

    /**
     * Connect and read timeouts of 8 seconds each cap how long a report thread can block.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * The set is synchronized because report can be called from several threads. add returns false
     * when the key is already present, which is what suppresses repeats. Keys are never removed
     * during the process.
     */
    private val reported = Collections.synchronizedSet(HashSet<String>())

    /** Motivo legible de un PlaybackException. */
    fun reasonFor(error: PlaybackException): String = when (error.errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
            "No hay conexión con el servidor del canal."
        PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE ->
            "El servidor devolvió un contenido no válido."
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> {
            // The status code is read only when the cause is InvalidResponseCodeException. A 404
            // gives "(HTTP 404)."; any other cause leaves code null and the message ends with a
            // plain period.
            val code = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
            "El servidor rechazó el canal" + if (code != null) " (HTTP $code)." else "."
        }
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
            "El canal no existe o fue removido del servidor."
        PlaybackException.ERROR_CODE_IO_NO_PERMISSION ->
            "Sin permiso para acceder al canal (cuenta o plan)."
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ->
            "La señal del canal llega dañada o incompleta."
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ->
            "El formato del canal no es compatible."
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
            "Tu dispositivo no puede reproducir este canal (códec no soportado)."
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES ->
            "El canal excede la capacidad de tu dispositivo."
        else ->
            "No se pudo abrir el canal (${error.errorCodeName})."
    }

    fun timeoutReason(): String = "El canal no responde (posible caída del servidor)."

    /** Reporta (una sola vez por tipo+canal+código y proceso). */
    fun report(type: String, id: Int?, name: String?, reason: String, errorCode: String) {
        val key = "$type:$id:$errorCode"
        // A null id returns before add runs, so it never takes up a key. Otherwise a key such as
        // "live:42:ERROR_CODE_IO_BAD_HTTP_STATUS" is recorded before sending, so a send that fails
        // is not retried.
        if (id == null || !reported.add(key)) return
        // The network call runs off the caller's thread, and the daemon flag keeps it from holding
        // the process open.
        Thread {
            try {
                // A slash is added only when BASE_URL lacks one, so the path always joins with
                // exactly one slash.
                val base = Config.BASE_URL.let { if (it.endsWith("/")) it else "$it/" }
                // When tenantCode() returns null, the tenant parameter is sent empty.
                val url = base + "stream-error?tenant=" + (Config.tenantCode() ?: "")
                val body = JSONObject()
                    .put("type", type)
                    .put("id", id)
                    .put("name", name ?: "")
                    .put("reason", reason)
                    .put("error_code", errorCode)
                    .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                    .put("app_version", "")
                    .toString()
                // The response is closed at once and its status is ignored. Any exception is
                // caught, so a failed report never reaches the player.
                client.newCall(
                    Request.Builder().url(url)
                        .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                        .build()
                ).execute().close()   // best-effort
            } catch (_: Exception) { /* no romper nunca el player por un reporte fallido */ }
        }.apply { isDaemon = true }.start()
    }
}
