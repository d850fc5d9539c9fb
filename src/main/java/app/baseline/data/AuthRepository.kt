package app.baseline.data

import app.baseline.data.dto.AuthResponse
import app.baseline.data.dto.CredsRequest
import app.baseline.data.dto.ErrorEnvelope
import app.baseline.data.dto.LogoutRequest
import app.baseline.data.dto.MeResponse
import app.baseline.util.ApiResult
import app.baseline.util.safeCall

import com.squareup.moshi.JsonAdapter

/** Sign-up, sign-in and sign-out; the issued tokens are kept in [tokenStore]. */
class AuthRepository(
    private val api: ApiService,
    private val tokenStore: TokenStore,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
) {
    suspend fun register(email: String, password: String): ApiResult<AuthResponse> =
        safeCall(errorAdapter) { api.register(CredsRequest(email, password)) }.map { it.also(::saveTokens) }

    suspend fun login(email: String, password: String): ApiResult<AuthResponse> =
        safeCall(errorAdapter) { api.login(CredsRequest(email, password)) }.map { it.also(::saveTokens) }

    /** The store is cleared whatever the server answers. */
    suspend fun logout(): ApiResult<Unit> {
        val refresh = tokenStore.refreshToken
        val result = if (refresh == null) ApiResult.Success(Unit)
        else safeCall(errorAdapter) { api.logout(LogoutRequest(refresh)).close() }
        tokenStore.clear()
        return result
    }

    suspend fun me(): ApiResult<MeResponse> = safeCall(errorAdapter) { api.me() }

    private fun saveTokens(auth: AuthResponse) = tokenStore.save(auth.accessToken, auth.refreshToken)

    private inline fun <T, R> ApiResult<T>.map(transform: (T) -> R): ApiResult<R> = when (this) {
        is ApiResult.Success -> ApiResult.Success(transform(data))
        is ApiResult.Error -> this
    }
}
