/*
 * The outcome of an HttpClient call. Error carries the exception, and NetworkError carries
 * nothing.
 */
package com.talvevik.wemixauth.a2a.data

sealed class Response<out T> {
    class Success<out T>(val data: T) : Response<T>()
    class Error(val exception: Exception) : Response<Nothing>()
    object NetworkError : Response<Nothing>()
}
