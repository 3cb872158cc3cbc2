/*
 * Runs a TCP server on the TV, advertises it over NSD (DNS-SD) and publishes each valid command it
 * receives into the observable pending state. start() launches one daemon thread that opens the
 * server socket, registers the service and loops on accept. Each accepted connection gets its own
 * thread, which reads one line, parses it with CastCommand.fromJson and replies OK or ERR. stop()
 * clears running, unregisters the service and closes the socket, which unblocks accept and ends
 * the loop. The running and server fields are shared between the caller and these threads, so they
 * are @Volatile.
 */
package com.elsazo.app.core

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** Servidor TCP de la TV que recibe comandos desde el móvil (descubrible por NSD) y los expone como [pending]. */
object CastReceiver {
    /**
     * Holds the latest parsed command and is written from connection threads; a newer command
     * overwrites one not yet consumed, and Compose readers recompose on each change.
     */
    val pending = mutableStateOf<CastCommand?>(null)

    private var nsd: NsdManager? = null
    private var regListener: NsdManager.RegistrationListener? = null
    @Volatile private var server: ServerSocket? = null
    @Volatile private var running = false

    fun start(ctx: Context) {
        // running is set before the thread starts, so a repeated start() returns at once instead
        // of opening a second server.
        if (running) return
        running = true
        val app = ctx.applicationContext
        thread(name = "cast-receiver", isDaemon = true) {
            try {
                // Port 0 lets the OS pick a free port, so clients must learn it through NSD rather
                // than a fixed number.
                val ss = ServerSocket(0).also { server = it }   // puerto efímero
                registerNsd(app, ss.localPort)
                if (!running) stop()   // stop() ran before the socket existed: close and unregister it now
                while (running) {
                    // A closed socket ends this loop even when a new start() has set running again.
                    val sock = try { ss.accept() } catch (_: Exception) { if (running && !ss.isClosed) continue else break }
                    // handle returns right after spawning its thread, so a slow client does not
                    // hold up the next accept.
                    handle(sock)
                }
            } catch (_: Exception) { running = false }
        }
    }

    private fun handle(sock: Socket) {
        thread(isDaemon = true) {
            try {
                // With a 5000 ms read timeout, a client that connects but never sends a newline
                // throws here, the exception is swallowed and the socket is closed in finally.
                sock.soTimeout = 5000
                // Only the first line counts; if the peer closes without sending anything,
                // readLine gives null and the thread ends without replying.
                val line = sock.getInputStream().bufferedReader(Charsets.UTF_8).readLine() ?: return@thread
                val cmd = CastCommand.fromJson(line.trim())
                // A line that parses replaces pending and gets "OK\n"; one that does not leaves
                // pending unchanged and gets "ERR\n".
                val reply = if (cmd != null) { pending.value = cmd; "OK\n" } else "ERR\n"
                sock.getOutputStream().apply { write(reply.toByteArray(Charsets.UTF_8)); flush() }
            } catch (_: Exception) {
                // ignore
            } finally { try { sock.close() } catch (_: Throwable) {} }
        }
    }

    private fun registerNsd(ctx: Context, port: Int) {
        try {
            // Build.MODEL is prefixed with the app name, or "TV" is used when it is null, and the
            // result is cut to 40 characters.
            val name = ("ElsaZo " + (Build.MODEL ?: "TV")).take(40)
            val info = NsdServiceInfo().apply {
                serviceName = name
                serviceType = CastCommand.SERVICE_TYPE
                this.port = port
            }
            val m = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
            nsd = m
            // The callbacks do nothing, so a failed registration is not reported and the server
            // goes on accepting connections.
            val l = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(serviceInfo: NsdServiceInfo?) {}
                override fun onRegistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {}
                override fun onServiceUnregistered(serviceInfo: NsdServiceInfo?) {}
                override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {}
            }
            // Kept so that stop() can pass the same listener to unregisterService.
            regListener = l
            m.registerService(info, NsdManager.PROTOCOL_DNS_SD, l)
        } catch (_: Exception) {}
    }

    fun stop() {
        running = false
        try { regListener?.let { nsd?.unregisterService(it) } } catch (_: Throwable) {}
        regListener = null
        // Closing the socket makes the blocked accept throw, and because running is already false
        // the loop breaks.
        try { server?.close() } catch (_: Throwable) {}
        server = null
    }
}
