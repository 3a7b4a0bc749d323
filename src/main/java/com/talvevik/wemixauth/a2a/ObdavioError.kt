/*
 * The failure form of ObdavioResponse. @JvmStatic makes create callable as a static method from
 * Java.
 */
package com.talvevik.wemixauth.a2a

class ObdavioError(reason: ErrorCause, message: String?) : ObdavioResponse(reason, message) {
    companion object {
        @JvmStatic
        fun create(cause: ErrorCause, message: String?) = ObdavioError(cause, message)
    }
}
