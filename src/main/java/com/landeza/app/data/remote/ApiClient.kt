package com.landeza.app.data.remote

import com.landeza.app.BuildConfig
import com.landeza.app.data.AppContainer
import com.landeza.app.data.local.SessionEndReason
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The backend clients. The base URL is the system property `landeza.api.baseUrl` when set (tests
 * and local runs point it at the stand-in), else BuildConfig.API_BASE_URL; it is read on first use.
 */
object ApiClient {
    @OptIn(ExperimentalSerializationApi::class)
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

    private val retrofit by lazy {
        val base = System.getProperty("landeza.api.baseUrl") ?: BuildConfig.API_BASE_URL
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                val token = AppContainer.sessionStore.accessToken
                chain.proceed(if (token == null || request.isAuthCall()) request else request.withToken(token))
            }
            .authenticator(TokenAuthenticator)
            .build()
        Retrofit.Builder()
            .baseUrl(if (base.endsWith("/")) base else "$base/")
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
    }

    val api: ApiService by lazy { retrofit.create(ApiService::class.java) }
    val authApi: AuthApi by lazy { retrofit.create(AuthApi::class.java) }
}

private fun Request.isAuthCall() = url.encodedPath.contains("/auth/")
private fun Request.withToken(token: String) = newBuilder().header("Authorization", "Bearer $token").build()

/**
 * On a 401 refreshes the tokens once and retries; when the refresh fails the session ends as
 * EXPIRED. Auth calls, calls already retried and calls made with no session are given up.
 */
private object TokenAuthenticator : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? = synchronized(this) {
        val request = response.request
        if (request.isAuthCall() || response.priorResponse != null) return null
        val store = AppContainer.sessionStore
        val current = store.accessToken ?: return null
        // Another call refreshed meanwhile: retry with its token.
        if (request.header("Authorization") != "Bearer $current") return request.withToken(current)
        val refresh = store.refreshToken
        val session = refresh?.let { runCatching { ApiClient.authApi.refresh(RefreshRequest(it)).execute().body() }.getOrNull() }
        if (refresh == null || session == null) {
            store.endSession(SessionEndReason.EXPIRED)
            return null
        }
        store.saveTokens(session.accessToken, session.refreshToken ?: refresh)
        request.withToken(session.accessToken)
    }
}
