/*
 * Wraps each call to the remote API so that callers receive Outcome values instead of exceptions,
 * and keeps login state in the TokenStore. Most methods run through safe. It runs the request on
 * the IO dispatcher and turns any exception into Err carrying the exception's message.
 * sessionCheck and login catch errors themselves so they can return status-specific results. login
 * stores the token, username and expiry. sessionCheck refreshes the expiry, and logout clears the
 * store. Several calls pass the tenant code from Config.
 */
package com.elsazo.app.data

import android.os.Build
import com.elsazo.app.core.Config
import com.elsazo.app.core.DeviceId
import com.elsazo.app.core.TokenStore
import com.elsazo.app.data.api.AppConfig
import com.elsazo.app.data.api.ContentRequest
import com.elsazo.app.data.api.LoginRequest
import com.elsazo.app.data.api.RaidApi
import com.elsazo.app.data.api.SetPinRequest
import com.elsazo.app.data.api.UserInfo
import retrofit2.HttpException
import java.io.IOException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Thin wrapper over the API: returns Outcome values, never throws. */
class Repository(private val api: RaidApi, private val tokens: TokenStore) {

    /**
     * Only Exception subclasses are converted. An exception with a null message yields the generic
     * network text.
     */
    private suspend fun <T> safe(block: suspend () -> T): Outcome<T> = withContext(Dispatchers.IO) {
        try { Outcome.Ok(block()) } catch (e: Exception) {
            Outcome.Err(e.message ?: "Error de red")
        }
    }

    /** Ok(true/false) = estado real, Err("401") = token muerto, otro Err = fallo de red. */
    suspend fun sessionCheck(): Outcome<Boolean> = withContext(Dispatchers.IO) {
        try {
            val r = api.sessionCheck()
            // The literal "401" is how callers tell a dead token apart from a network failure, so
            // it is checked before the body is read.
            if (r.code() == 401) return@withContext Outcome.Err("401")
            val b = r.body() ?: return@withContext Outcome.Err("sin respuesta")
            // Only a positive expiry replaces the stored one. A null or 0 value keeps the previous
            // value.
            b.expDate?.let { if (it > 0) tokens.expDate = it }   // vencimiento fresco
            // Provider mudo pero servidor vivo ≠ suscripción caída: no sacar al usuario.
            Outcome.Ok(if (b.reachable) b.active else true)
        } catch (e: Exception) {
            Outcome.Err(e.message ?: "error")
        }
    }

    suspend fun login(user: String, pass: String): Outcome<UserInfo> =
        withContext(Dispatchers.IO) {
        try {
            val r = api.login(LoginRequest(
                user.trim(), pass, Config.tenantCode()))
            // Success needs both the ok flag and a non-blank token. If ok is true but the token is
            // blank, the result is an Err with the server error or the default text.
            if (r.ok && !r.token.isNullOrBlank()) {
                tokens.token = r.token; tokens.username = r.user?.username ?: user.trim()
                // When the response has no user, or the user has no expiry, 0 is stored and
                // overwrites any earlier expiry.
                tokens.expDate = r.user?.expDate ?: 0L
                // Sin user en la respuesta: se arma uno con el nombre tecleado.
                Outcome.Ok(r.user ?: UserInfo(username = user.trim()))
            } else Outcome.Err(r.error ?: "Credenciales inválidas")
        } catch (e: HttpException) {
            // Non-success HTTP statuses are mapped here. For example, 403 gives the credentials
            // message, 502 falls in 500..599, and 418 gives "error 418".
            when (e.code()) {
                400, 401, 403 -> Outcome.Err("Credenciales inválidas")
                404 -> Outcome.Err("Código de cliente inválido o inactivo")
                in 500..599 ->
                    Outcome.Err("El servidor no está disponible. Intenta más tarde.")
                else -> Outcome.Err("No se pudo iniciar sesión (error ${e.code()})")
            }
        } catch (e: UnknownHostException) {
            // UnknownHostException is a subclass of IOException, so this catch must come before
            // the IOException one to get its own message.
            Outcome.Err("Sin conexión. Revisa tu internet.")
        } catch (e: IOException) {
            Outcome.Err("No se pudo conectar al servidor.")
        } catch (e: Exception) {
            Outcome.Err(e.message ?: "Error al iniciar sesión")
        }
    }

    /**
     * Only the local store is cleared. No request is sent.
     */
    fun logout() = tokens.clear()

    suspend fun sections() = safe { api.sections().sections }

    // --- Spotlight / Categorías dedicadas ---
    suspend fun spotlight(slug: String) = safe { api.spotlight(slug) }
    suspend fun live(section: String? = null) = safe { api.live(section).categories }
    suspend fun events() = safe { api.events().categories }
    /**
     * A null rows list becomes empty, so Ok here never carries null. The same holds for the series
     * and kids shelves.
     */
    suspend fun moviesMixed(section: String? = null) = safe { api.movies(layout = "mixed", section = section).rows ?: emptyList() }
    suspend fun seriesMixed(section: String? = null) = safe { api.series(layout = "mixed", section = section).rows ?: emptyList() }

    // --- Niños: estantes por categoría ---
    suspend fun kidsShelves() = safe { api.kids(layout = "categories").rows ?: emptyList() }

    // List/Grid de todo el catálogo.
    suspend fun list(
        kind: ContentKind,
        provider: String? = null,
        group: String? = null,
        sort: String? = null,
        letter: String? = null,
        page: Int = 1,
        all: Boolean = false
    ) = safe {
        // true is sent as 1. false is sent as null rather than 0.
        val allQ = if (all) 1 else null
        when (kind) {
            // Every kind other than SERIES queries movies.
            ContentKind.SERIES -> api.series(group = group, provider = provider, sort = sort, letter = letter, page = page, all = allQ)
            else -> api.movies(group = group, provider = provider, sort = sort, letter = letter, page = page, all = allQ)
        }
    }

    suspend fun catalogGroups(kind: ContentKind, section: String? = null) = safe {
        when (kind) {
            ContentKind.SERIES -> api.series(layout = "groups", section = section)
            else -> api.movies(layout = "groups", section = section)
        }
    }

    suspend fun title(type: String, id: Int) = safe {
        val r = api.title(type, id)
        // Throwing inside safe turns a missing title into Err with the server's error or the
        // fallback text.
        r.title ?: throw RuntimeException(r.error ?: "No encontrado")
    }

    suspend fun playUrl(type: String, id: Int, ext: String? = null) = safe {
        val r = api.play(type, id, ext)
        // A null URL becomes Err in the same way, using the server error when one is present.
        r.url ?: throw RuntimeException(r.error ?: "No se pudo obtener la URL")
    }

    /**
     * A null config is replaced by a default AppConfig, so this call fails only on request errors.
     */
    suspend fun appConfig() = safe { api.appConfig(Config.tenantCode()).config ?: AppConfig() }

    // Estado del evento específico.
    suspend fun eventState(id: Int) = safe { api.eventState(id).state }

    suspend fun search(q: String, limit: Int = 40, type: String? = null) = safe {
        api.search(q, limit, type).items
    }
    suspend fun discover(q: String, type: String? = null) = safe {
        api.discover(q, type).items
    }

    suspend fun requestContent(tmdbId: Int, type: String?, title: String?, year: Int?, poster: String?) = safe {
        // A null type or title is sent as an empty string, while year and poster stay nullable.
        // The result is the server message or a fixed confirmation.
        api.requestContent(ContentRequest(tmdbId, type.orEmpty(), title.orEmpty(), year, poster)).message ?: "¡Solicitud enviada!"
    }

    // --- Telemetría + novedades ---
    suspend fun announcements() = safe { api.announcements(Config.tenantCode()).announcements }
    suspend fun epg(streamId: Int) = safe { api.epg(streamId, Config.tenantCode()).epg }
    suspend fun appUpdate() = safe { api.appUpdate(Config.tenantCode()) }
    /**
     * Every value is sent as a string. The model is trimmed, so an empty manufacturer leaves no
     * leading space, and a null release becomes "".
     */
    suspend fun registerDevice(versionCode: Int, versionName: String) = safe {
        api.registerDevice(mapOf(
            "device_id" to DeviceId.get(),
            "model" to "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            "android" to (Build.VERSION.RELEASE ?: ""),
            "version_code" to versionCode.toString(),
            "version_name" to versionName,
            "package" to "com.elsazo.app"
        ), Config.tenantCode())
    }

    // --- Versión del catálogo ---
    suspend fun catalogVersion() = safe { api.catalogVersion(Config.tenantCode()).version.orEmpty() }

    // --- Adultos + PIN ---
    suspend fun adultsItems(type: String? = null) =
        safe { api.adults(type).items ?: emptyList() }
    suspend fun verifyPin(pin: String) = safe { api.verifyPin(pin).valid }
    suspend fun pinState() = safe { api.pinState() }
    suspend fun setPin(pin: String, current: String?) = safe {
        val r = api.setPin(SetPinRequest(pin, current))
        // A response with ok set to false becomes Err. On success the caller receives hasUserPin.
        if (!r.ok) throw RuntimeException(r.error ?: "No se pudo cambiar el PIN")
        r.hasUserPin
    }
}
