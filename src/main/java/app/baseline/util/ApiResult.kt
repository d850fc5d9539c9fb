package app.baseline.util

import app.baseline.data.dto.ErrorEnvelope

/**
 * Outcome of one API call. An Error always has a message fit to show; it also keeps the server's
 * parsed error body, when there was one, and the failure that caused it.
 */
sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()

    data class Error(
        val message: String,
        val envelope: ErrorEnvelope? = null,
        val cause: Throwable? = null,
    ) : ApiResult<Nothing>()
}
