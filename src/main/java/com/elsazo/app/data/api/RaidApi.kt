/*
 * Declares the app's REST calls as suspend functions that Retrofit turns into HTTP requests, with
 * each response body parsed into the declared response type. A query parameter left null is
 * dropped from the URL, so optional filters such as tenant, section or page are sent only when
 * given. Only sessionCheck wraps its result in Response. The others return the parsed body
 * directly, and for these a non-2xx status throws HttpException instead of returning.
 */
package com.elsazo.app.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit contract for the app's REST endpoints.
 */
interface RaidApi {

    /**
     * The request is sent as the body and converted by the converter configured on the Retrofit
     * instance.
     */
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * Because the result is wrapped in Response, a non-2xx status does not throw, so callers read
     * the status code and must handle a null body.
     */
    @GET("session-check")
    suspend fun sessionCheck(): Response<SessionCheckResponse>

    /**
     * Each map entry becomes a field of the request body, and tenant is added to the query only
     * when it is not null.
     */
    @POST("device-register")
    suspend fun registerDevice(@Body body: Map<String, String>, @Query("tenant") tenant: String? = null): OkResponse

    // ── Startup ─────────────────────────────────────────────────
    @GET("sections")
    suspend fun sections(): SectionsResponse

    @GET("events")
    suspend fun events(): CategoriesResponse

    @GET("announcements")
    suspend fun announcements(@Query("tenant") tenant: String? = null): AnnouncementsResponse

    @GET("app-update")
    suspend fun appUpdate(@Query("tenant") tenant: String? = null): AppUpdateResponse

    @GET("app-config")
    suspend fun appConfig(@Query("tenant") tenant: String? = null): AppConfigResponse

    @GET("catalog-version")
    suspend fun catalogVersion(@Query("tenant") tenant: String? = null): CatalogVersionResponse

    // ── Browse (LIVE / MOVIES / SERIES / ADULTS / KIDS) ─────────────

    @GET("live")
    suspend fun live(@Query("section") section: String? = null): CategoriesResponse

    /**
     * Every filter is optional, so movies(sort = "az", page = 2) requests movies?sort=az&page=2.
     * The all flag is sent as a number.
     */
    @GET("movies")
    suspend fun movies(
        @Query("layout") layout: String? = null,
        @Query("group") group: String? = null,
        @Query("provider") provider: String? = null,
        @Query("sort") sort: String? = null,
        @Query("letter") letter: String? = null,
        @Query("page") page: Int? = null,
        @Query("section") section: String? = null,
        @Query("all") all: Int? = null,
    ): CatalogResponse

    /**
     * Takes the same parameters as movies with the same null-omitting behaviour, so callers can
     * swap the two.
     */
    @GET("series")
    suspend fun series(
        @Query("layout") layout: String? = null,
        @Query("group") group: String? = null,
        @Query("provider") provider: String? = null,
        @Query("sort") sort: String? = null,
        @Query("letter") letter: String? = null,
        @Query("page") page: Int? = null,
        @Query("section") section: String? = null,
        @Query("all") all: Int? = null,
    ): CatalogResponse

    @GET("adults")
    suspend fun adults(@Query("type") type: String? = null): CatalogResponse

    @GET("kids")
    suspend fun kids(@Query("layout") layout: String? = null): CatalogResponse

    // ── Search ──────────────────────────────────────────────────
    @GET("search")
    suspend fun search(
        @Query("q") q: String,
        @Query("limit") limit: Int? = null,
        @Query("type") type: String? = null,
    ): SearchResponse

    /**
     * Returns the same SearchResponse shape as search, but with no limit parameter.
     */
    @GET("discover")
    suspend fun discover(@Query("q") q: String, @Query("type") type: String? = null): SearchResponse

    // ── Detail ──────────────────────────────────────────────────
    @GET("title")
    suspend fun title(@Query("type") type: String, @Query("id") id: Int): TitleResponse

    @GET("spotlight")
    suspend fun spotlight(@Query("slug") slug: String): SpotlightResponse

    @GET("epg")
    suspend fun epg(@Query("stream") stream: Int, @Query("tenant") tenant: String? = null): EpgResponse

    // ── Playback ────────────────────────────────────────────────
    @GET("play")
    suspend fun play(
        @Query("type") type: String,
        @Query("id") id: Int,
        @Query("ext") ext: String? = null,
    ): PlayResponse

    // ── Adults PIN ──────────────────────────────────────────────
    @GET("pin-state")
    suspend fun pinState(): PinStateResponse

    /**
     * Retrofit URL-encodes the pin value before it is sent in the query string.
     */
    @GET("verify-pin")
    suspend fun verifyPin(@Query("pin") pin: String): VerifyPinResponse

    @POST("set-pin")
    suspend fun setPin(@Body body: SetPinRequest): SetPinResponse

    @GET("event-state")
    suspend fun eventState(@Query("id") id: Int): EventStateResponse

    // ── Request a movie/series ──────────────────────────────────
    @POST("request")
    suspend fun requestContent(@Body body: ContentRequest): RequestResponse
}
