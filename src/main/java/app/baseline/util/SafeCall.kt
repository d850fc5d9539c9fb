package app.baseline.util

import app.baseline.data.dto.ErrorEnvelope

import com.squareup.moshi.JsonAdapter

import java.io.IOException

import kotlin.coroutines.cancellation.CancellationException

import retrofit2.HttpException

/**
 * Runs one API call. A non-2xx reply becomes an Error carrying the server's ErrorEnvelope message;
 * a network or other failure becomes an Error with a readable message. Cancellation is rethrown.
 */
suspend fun <T> safeCall(errorAdapter: JsonAdapter<ErrorEnvelope>, call: suspend () -> T): ApiResult<T> =
    try {
        ApiResult.Success(call())
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        val envelope = runCatching { e.response()?.errorBody()?.string()?.let(errorAdapter::fromJson) }.getOrNull()
        ApiResult.Error(envelope?.error ?: "Server error (${e.code()})", envelope, e)
    } catch (e: IOException) {
        ApiResult.Error("Network error: ${e.message ?: "could not reach the server"}", null, e)
    } catch (e: Exception) {
        ApiResult.Error(e.message ?: "Something went wrong", null, e)
    }
