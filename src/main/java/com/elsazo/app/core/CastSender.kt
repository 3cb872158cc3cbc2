/*
 * Finds TVs that advertise CastCommand.SERVICE_TYPE over NSD, resolves each one to a host and
 * port, and sends it one command per TCP connection. startDiscovery stops any earlier discovery
 * and empties the observable devices list. Each service found is resolved, and the resolved result
 * is appended unless its name is already in the list; a lost service is removed by name. send
 * writes the command's JSON as one newline-terminated line and counts only an "OK" reply as
 * success, matching the receiver's one-line protocol.
 */
package com.elsazo.app.core

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.runtime.mutableStateListOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket

/** Descubre TVs (NSD) y envía comandos por TCP. */
object CastSender {
    /**
     * Compose state list changed from NSD callback threads; entries are unique by service name.
     */
    val devices = mutableStateListOf<CastDevice>()

    private var nsd: NsdManager? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    fun startDiscovery(ctx: Context) {
        // Only one discovery listener is active at a time, and results from an earlier scan are
        // dropped.
        stopDiscovery()
        devices.clear()
        try {
            val m = ctx.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
            nsd = m
            val l = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(serviceType: String?) {}
                override fun onDiscoveryStopped(serviceType: String?) {}
                override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {}
                override fun onServiceLost(serviceInfo: NsdServiceInfo?) {
                    // Matching is by name alone, so every entry with that name is removed.
                    val n = serviceInfo?.serviceName ?: return
                    devices.removeAll { it.name == n }
                }
                override fun onServiceFound(serviceInfo: NsdServiceInfo?) {
                    // Only services whose type contains this substring are resolved; all others
                    // are ignored.
                    if (serviceInfo == null || serviceInfo.serviceType?.contains("raidtvcast") != true) return
                    resolve(m, serviceInfo)
                }
            }
            discoveryListener = l
            m.discoverServices(CastCommand.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, l)
        } catch (_: Exception) {}
    }

    /**
     * resolveService is deprecated on newer API levels, hence the suppression.
     */
    @Suppress("DEPRECATION")
    private fun resolve(m: NsdManager, info: NsdServiceInfo) {
        try {
            m.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {}
                override fun onServiceResolved(res: NsdServiceInfo?) {
                    if (res == null) return
                    val host = res.host?.hostAddress ?: return
                    val dev = CastDevice(res.serviceName ?: "ElsaZo", host, res.port)
                    // If a service is found again under a known name, the first host and port are
                    // kept.
                    if (devices.none { it.name == dev.name }) devices.add(dev)
                }
            })
        } catch (_: Exception) {}
    }

    fun stopDiscovery() {
        // Does nothing when no discovery is running; errors are ignored so the listener is still
        // cleared.
        try { discoveryListener?.let { nsd?.stopServiceDiscovery(it) } } catch (_: Throwable) {}
        discoveryListener = null
    }

    /**
     * Runs on the IO dispatcher and returns false on any connect, timeout or I/O failure instead
     * of throwing.
     */
    suspend fun send(device: CastDevice, cmd: CastCommand): Boolean = withContext(Dispatchers.IO) {
        try {
            Socket().use { s ->
                s.connect(InetSocketAddress(device.host, device.port), 4000)
                // Both the connect and the reply read are bounded at 4000 ms, so a silent TV ends
                // up as false.
                s.soTimeout = 4000
                val out = s.getOutputStream()
                out.write((cmd.toJson() + "\n").toByteArray(Charsets.UTF_8))
                out.flush()
                val reply = s.getInputStream().bufferedReader(Charsets.UTF_8).readLine()?.trim()
                // The reply is trimmed, so "OK\n" passes, while "ERR" or a null from a closed
                // stream gives false.
                reply == "OK"
            }
        } catch (_: Exception) { false }
    }
}
