package com.elsazo.app.core

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Captura los cierres forzados (uncaught exceptions) y deja el informe en el backend.
 * Enfoque "persistir y enviar en el siguiente arranque":
 *  - En el crash, guarda el stack + versión + dispositivo en un archivo local.
 *  - Al siguiente arranque (con red), envía ese archivo al backend y lo borra.
 * Un informe de crash no debe romper la app.
 */
object CrashReporter {

    private const val FILE_NAME = "crash_pending.json"
    private const val MAX_STACK_CHARS = 12000
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS).build()

    fun install(ctx: Context) {
        val app = ctx.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // This runs on the crashing thread just before the process dies, so the report is written
        // to disk synchronously. Any failure is swallowed so the previous handler still runs.
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try { saveCrash(app, thread, ex) } catch (e: Throwable) { }
            // Deja que el handler original haga su trabajo (cierre del proceso).
            previous?.uncaughtException(thread, ex)
        }
    }

    private fun saveCrash(ctx: Context, thread: Thread, ex: Throwable) {
        val sw = StringWriter()
        ex.printStackTrace(PrintWriter(sw))
        val stack = sw.toString().take(MAX_STACK_CHARS) // acotado
        val version = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull() ?: "?"
        val json = JSONObject()
            .put("package", ctx.packageName)
            .put("app_version", version)
            .put("android", Build.VERSION.RELEASE ?: "?")
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("thread", thread.name)
            .put("message", (ex.message ?: ex.javaClass.simpleName).take(300))
            .put("stack", stack)
            .put("at", System.currentTimeMillis() / 1000)
        // This overwrites the file, so only the latest unsent crash is kept.
        File(ctx.filesDir, FILE_NAME).writeText(json.toString())
    }

    /** Si quedó un crash pendiente, lo sube. */
    fun sendPending(ctx: Context) {
        val f = File(ctx.applicationContext.filesDir, FILE_NAME)
        if (!f.exists()) return
        try {
            val body = f.readText()
            // Blank or oversized files are deleted without sending. Stack and message are capped
            // in saveCrash to keep reports small.
            if (body.isBlank() || body.length > 64_000) { f.delete(); return }
            // Adds a trailing slash only when it is missing.
            val base = Config.BASE_URL.let { if (it.endsWith("/")) it else "$it/" }
            val url = base + "crash-report?tenant=${Config.tenantCode() ?: ""}"
            val req = Request.Builder().url(url)
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // Blocking call, so this must run off the main thread. The file survives a failed
            // response or exception for the next attempt.
            client.newCall(req).execute().use { r ->
                // Solo si el backend lo aceptó se borra el archivo; si no, se conserva.
                if (r.isSuccessful) f.delete()
            }
        } catch (e: Exception) {
            // se reintentará en el próximo arranque
        }
    }
}
