package com.elsazo.app.data.api

import com.elsazo.app.core.Config
import com.elsazo.app.core.SessionState
import com.elsazo.app.core.TokenStore
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /** Retrofit sobre Config.BASE_URL; el token va en cada petición y un 401 con sesión marca SessionState.expired. */
    fun create(tokens: TokenStore): RaidApi {
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val token = tokens.token
                val req = chain.request().newBuilder()
                if (!token.isNullOrBlank()) req.header("Authorization", "Bearer $token")
                val res = chain.proceed(req.build())
                // El 401 de auth/login son credenciales malas, no una sesión muerta.
                if (res.code == 401 && !token.isNullOrBlank() &&
                    !chain.request().url.encodedPath.endsWith("auth/login")) SessionState.expired = true
                res
            }
            .build()
        val base = Config.BASE_URL.let { if (it.endsWith("/")) it else "$it/" }
        return Retrofit.Builder().baseUrl(base).client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(RaidApi::class.java)
    }
}
