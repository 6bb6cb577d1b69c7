package com.dorvifen.game.data

/** A competition call's outcome: the decoded value, or an HTTP status (0 without one) and a message. */
sealed class ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>()
    data class Err(val code: Int, val message: String) : ApiResult<Nothing>()
}
