/*
 * Measures latency and throughput against the configured server with its own OkHttp client. pingMs
 * times sequential GETs to "ping" and keeps the fastest successful one. downloadMbps and
 * uploadMbps launch looping worker coroutines that share an atomic byte counter, a running flag
 * and a list of calls. The parent samples the counter after a warm-up delay and again after a
 * fixed window, then clears the flag and cancels the recorded calls so blocked reads and writes
 * end. The rate comes only from the counter difference over that window.
 */
package com.elsazo.app.core

import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Dispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Ping + speed test. Upload POSTs to the same /speedtest endpoint.
 *
 * Runs several connections IN PARALLEL. Throughput is measured over a fixed
 * steady-state window (a stopwatch, NOT contentLength) and measurement starts
 * only AFTER a warm-up so TCP ramp-up never drags the average down.
 */
object SpeedTest {

    private const val DL_STREAMS = 6
    private const val UL_STREAMS = 4
    /**
     * Value sent as the mb query parameter; a worker issues a new request whenever a response body
     * ends while the test is still running.
     */
    private const val DL_CHUNK_MB = 50
    private const val UL_CHUNK_BYTES = 2_097_152   // 2 MB per upload
    /**
     * Bytes are counted from about 1.3 s to 6.3 s after the workers start; anything moved before
     * or after is ignored.
     */
    private const val WARMUP_MS = 1_300L        // ramp up before measuring
    private const val MEASURE_MS = 5_000L        // steady-state measuring window

    // Dedicated client for the test with bounded connect/read/write timeouts.
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .dispatcher(Dispatcher().apply {
            maxRequests = 64
            maxRequestsPerHost = 32
        })
        .build()

    /**
     * A base URL without a trailing slash gains one and one with a slash is kept, so relative
     * paths such as "ping" join onto it directly.
     */
    private fun base(): String =
        Config.BASE_URL.let { if (it.endsWith("/")) it else "$it/" }

    /** Best HTTP round-trip in ms over a few samples, -1 if unreachable. */
    suspend fun pingMs(samples: Int = 6): Long = withContext(Dispatchers.IO) {
        // Any failure here is ignored; the request lets later samples reuse an open connection
        // instead of paying connection setup.
        runCatching {   // warm-up request, result discarded
            client.newCall(Request.Builder().url(base() + "ping").build())
                .execute().use { it.body?.bytes() }
        }
        var best = Long.MAX_VALUE
        var ok = false
        // Each sample spans building the call through reading the body; exceptions and non-2xx
        // responses are not counted, so samples of 42, 38 and 55 ms return 38.
        repeat(samples) {
            try {
                val t0 = System.nanoTime()
                client.newCall(Request.Builder().url(base() + "ping").build())
                    .execute().use { r ->
                        r.body?.bytes()
                        if (r.isSuccessful) {
                            ok = true
                            val ms = (System.nanoTime() - t0) / 1_000_000
                            if (ms < best) best = ms
                        }
                    }
            } catch (_: Exception) {
            }
        }
        // -1 only when no sample succeeded, which includes samples = 0.
        if (ok) best else -1
    }

    /** Steady-state download Mbit/s, or -1 if it failed totally. */
    suspend fun downloadMbps(): Double = withContext(Dispatchers.IO) {
        val counter = AtomicLong(0)
        val running = AtomicBoolean(true)
        val ok = AtomicBoolean(false)
        // Workers add calls concurrently, hence the synchronized wrapper; iterating it needs the
        // explicit lock taken in teardown.
        val calls = Collections.synchronizedList(ArrayList<Call>())   // to abort on teardown

        // These stay zero if the delays are cancelled early, which makes secs zero and the result
        // -1.
        var b0 = 0L; var t0 = 0L; var b1 = 0L; var t1 = 0L
        try {
            coroutineScope {
                repeat(DL_STREAMS) {
                    launch {
                        val buf = ByteArray(65_536)
                        while (running.get()) {
                            try {
                                val call = client.newCall(Request.Builder()
                                    .url(base() + "speedtest?mb=$DL_CHUNK_MB").build())
                                calls.add(call)
                                call.execute().use { r ->
                                    if (r.isSuccessful) ok.set(true)
                                    val ins = r.body?.byteStream()
                                    if (ins != null) {
                                        var n = ins.read(buf)
                                        while (n >= 0) {
                                            counter.addAndGet(n.toLong())
                                            // Checking the flag after each read lets a worker stop
                                            // right after the window, even before cancel
                                            // interrupts a blocked read.
                                            if (!running.get()) break
                                            n = ins.read(buf)
                                        }
                                    }
                                }
                            } catch (_: Exception) {
                                // aborted / error: loop exits when running == false
                            }
                        }
                    }
                }
                // coroutineScope only returns once every worker leaves its loop, which needs
                // running cleared in the finally block below.
                try {
                    delay(WARMUP_MS)
                    b0 = counter.get(); t0 = System.nanoTime()
                    delay(MEASURE_MS)
                    b1 = counter.get(); t1 = System.nanoTime()
                } finally {
                    // Also run when the caller cancels the test, so the streams stop with it.
                    running.set(false)
                    // Cancelling makes a blocked execute or read throw; the worker catches it,
                    // sees running false and exits.
                    synchronized(calls) { for (call in calls) try { call.cancel() } catch (_: Throwable) {} }
                }
            }
        } catch (_: Exception) {}

        val secs = (t1 - t0) / 1e9
        val bytes = b1 - b0
        // For example, 250,000,000 bytes over 5.0 s gives 250e6 × 8 / 5 / 1e6 = 400 Mbit/s.
        if (!ok.get() || secs <= 0.0 || bytes <= 0) -1.0
        else bytes * 8.0 / secs / 1e6
    }

    /** Steady-state upload Mbit/s (POST throughput), or -1 if unreachable. */
    suspend fun uploadMbps(): Double = withContext(Dispatchers.IO) {
        // One zero-filled buffer is shared as the body of every upload request from all workers.
        val payload = ByteArray(UL_CHUNK_BYTES)
        val mediaType = "application/octet-stream".toMediaType()
        val counter = AtomicLong(0)
        val running = AtomicBoolean(true)
        val ok = AtomicBoolean(false)
        val calls = Collections.synchronizedList(ArrayList<Call>())

        var b0 = 0L; var t0 = 0L; var b1 = 0L; var t1 = 0L
        try {
            coroutineScope {
                repeat(UL_STREAMS) {
                    launch {
                        while (running.get()) {
                            try {
                                val call = client.newCall(Request.Builder()
                                    .url(base() + "speedtest")
                                    .post(payload.toRequestBody(mediaType))
                                    .build())
                                calls.add(call)
                                call.execute().use { r ->
                                    if (r.isSuccessful) {
                                        ok.set(true)
                                        // The full payload is counted only when a successful
                                        // response arrives, so the counter moves in 2 MB steps; 60
                                        // uploads finishing inside the window give 125,829,120 × 8
                                        // / 5 / 1e6 ≈ 201.3 Mbit/s.
                                        counter.addAndGet(payload.size.toLong())
                                    }
                                    r.body?.bytes()   // drain to release the connection
                                }
                            } catch (_: Exception) {
                                // aborted / error: loop exits when running == false
                            }
                        }
                    }
                }
                try {
                    delay(WARMUP_MS)
                    b0 = counter.get(); t0 = System.nanoTime()
                    delay(MEASURE_MS)
                    b1 = counter.get(); t1 = System.nanoTime()
                } finally {
                    running.set(false)
                    synchronized(calls) { for (call in calls) try { call.cancel() } catch (_: Throwable) {} }
                }
            }
        } catch (_: Exception) {}

        val secs = (t1 - t0) / 1e9
        val bytes = b1 - b0
        // A window in which no upload completes leaves bytes at zero and returns -1 even if data
        // was sent.
        if (!ok.get() || secs <= 0.0 || bytes <= 0) -1.0
        else bytes * 8.0 / secs / 1e6
    }
}
