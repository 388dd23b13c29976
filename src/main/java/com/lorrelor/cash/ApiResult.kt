/*
 * Holds either typed success data or an error message whose statusCode defaults to 0.
 */
package com.lorrelor.cash

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Error(val message: String, val statusCode: Int = 0) : ApiResult<Nothing>()
}
