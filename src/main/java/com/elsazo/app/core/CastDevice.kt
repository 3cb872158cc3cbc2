/*
 * Holds a display name plus the host and port used to connect.
 */
package com.elsazo.app.core

data class CastDevice(val name: String, val host: String, val port: Int)
