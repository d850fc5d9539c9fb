package app.baseline.data

import android.content.Context

import app.baseline.BuildConfig

import app.baseline.data.dto.ErrorEnvelope
import app.baseline.data.dto.RefreshRequest
import app.baseline.data.dto.SessionState
import app.baseline.data.dto.TokenResponse

import coil.ImageLoader

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.runBlocking

import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Manual dependency injection container. Holds app-scoped singletons (OkHttpClient,
 * Retrofit, repositories). Initialised once via `ServiceLocator.init(context)`.
 */
object ServiceLocator {
    /**
     * Read lazily by tokenStore, prefsStore and imageLoader, so touching any of them before init
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    /** API host: BuildConfig.API_BASE_URL, unless the system property api.base.url points elsewhere. */
    val baseUrl: String = System.getProperty("api.base.url") ?: BuildConfig.API_BASE_URL

    /** Backing store for access + refresh tokens. */
    val tokenStore: TokenStore by lazy { TokenStore(appContext) }

    /** Moshi instance shared by both Retrofit instances. */
    private val moshi: Moshi by lazy {
        Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
    }

    val errorAdapter: JsonAdapter<ErrorEnvelope> by lazy { moshi.adapter(ErrorEnvelope::class.java) }

    /** Device-wide UI preferences. */
    val prefsStore: PrefsStore by lazy { PrefsStore(appContext) }

    val sessionStateAdapter: JsonAdapter<SessionState> by lazy { moshi.adapter(SessionState::class.java) }

    /**
     * Bare Retrofit used for the refresh call. No AuthInterceptor, no Authenticator —
     * otherwise the refresh call would try to inject / re-refresh itself.
     */
    internal val refreshApi: ApiService by lazy {
        // A default OkHttpClient, so the refresh call gets OkHttp's default timeouts, not the ones
        // set on client.
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(OkHttpClient())
            .build()
            .create(ApiService::class.java)
    }

    /** Authed Retrofit instance. Token is set on every request and refreshed on 401 via the authenticator. */
    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(client)
            .build()
            .create(ApiService::class.java)
    }

    /** Adds the stored access token as a bearer Authorization header, if there is one. */
    private val authInterceptor = Interceptor { chain ->
        val request = chain.request()
        // Read on every request, so a token saved by the authenticator applies to the next call
        // without rebuilding the client.
        val token = tokenStore.accessToken
        chain.proceed(
            if (token != null) request.newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
            else request
        )
    }

    /**
     * Refresh-on-401 Authenticator. OkHttp calls this on a 401 response, one at a time. We
     *  0. Retry with the stored access token if another request refreshed it since this one was sent.
     *  1. Read the refresh token from TokenStore (bail if absent).
     *  2. Call the refresh endpoint via the bare refreshApi; on failure the stored tokens are cleared.
     *  3. Persist the new pair, then return a request with the new Authorization header.
     * Returning null tells OkHttp to surface the 401 back to Retrofit, which will throw
     * HttpException(401).
     */
    private val authenticator = Authenticator { _, response -> synchronized(this) {
        // Limit retries to 1 — if our refresh itself comes back unauthorised, stop.
        if (response.responseCount() >= 2) return@Authenticator null

        // Refreshing again would send the refresh token the other request already rotated out.
        val current = tokenStore.accessToken
        if (current != null && response.request.header("Authorization") != "Bearer $current") {
            return@Authenticator response.request.newBuilder().header("Authorization", "Bearer $current").build()
        }
        val refreshToken = tokenStore.refreshToken ?: return@Authenticator null

        val newTokens: TokenResponse = try {
            // Authenticator.authenticate is a non-suspend callback, so the suspend
            // refresh call is bridged with runBlocking.
            runBlocking { refreshApi.refresh(RefreshRequest(refreshToken)) }
        } catch (_: Exception) {
            // Any failure, including a plain network error, drops both tokens, so later requests
            // go out without Authorization.
            tokenStore.clear()
            return@Authenticator null
        }
        // Saved so later calls pick the new token up in authInterceptor. This retry uses the
        // header set just below.
        tokenStore.save(newTokens.accessToken, newTokens.refreshToken)
        response.request.newBuilder()
            .header("Authorization", "Bearer ${newTokens.accessToken}")
            .build()
    } }

    /** Shared OkHttpClient — 75s call timeout, auth interceptor and authenticator. */
    private val client: OkHttpClient by lazy {
        // callTimeout spans the whole call, including the authenticator's retry, so 75s can be
        // reached even when each phase stays under its own limit.
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(75, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .authenticator(authenticator)
            .build()
    }

    /** Repositories sharing the authed API and the error adapter. */
    val authRepository: AuthRepository by lazy { AuthRepository(api, tokenStore, errorAdapter) }
    val gamesRepository: GamesRepository by lazy { GamesRepository(api, errorAdapter) }
    val wishlistRepository: WishlistRepository by lazy { WishlistRepository(api, errorAdapter) }

    /** Shared Coil ImageLoader — reuses our OkHttpClient so the Authorization header + 75s timeouts both apply. */
    val imageLoader: ImageLoader by lazy {
        // Image requests also get the bearer header and the refresh-on-401 path.
        ImageLoader.Builder(appContext)
            .okHttpClient(client)
            .build()
    }

    fun init(context: Context) {
        // Keeping the application context rather than the caller's means this process-long object
        // never holds on to an Activity.
        appContext = context.applicationContext
    }

    /** Build the absolute photo URL for a game. */
    fun gamePhotoUrl(gameId: String): String = "${baseUrl}api/games/$gameId/photo"

    /** Count consecutive responses so the authenticator stops after one retry. */
    private fun Response.responseCount(): Int {
        // Example: the first 401 has no priorResponse, so this gives 1 and a refresh is tried. A
        // 401 on that retry links back to it, giving 2, and the authenticator gives up.
        var result = 1
        var r = this.priorResponse
        while (r != null) { result++; r = r.priorResponse }
        return result
    }
}
