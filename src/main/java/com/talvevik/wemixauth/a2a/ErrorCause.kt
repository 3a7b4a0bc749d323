/*
 * Reasons carried by ObdavioResponse. toJson writes the constant's name, so renaming a constant
 * changes the JSON.
 */
package com.talvevik.wemixauth.a2a

enum class ErrorCause {
    SdkInitSuccess,
    BadParameter,
    NotLoggedIn,
    WalletNotInstalled,
    Canceled,
    Timeout,
    NetworkError,
    ServerError
}
