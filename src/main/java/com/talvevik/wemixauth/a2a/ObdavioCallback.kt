/*
 * Receives one outcome per ObdavioAuthManager job, called on that manager's background thread.
 */
package com.talvevik.wemixauth.a2a

interface ObdavioCallback {
    fun onSuccess(result: Any)
    fun onError(error: ObdavioError)
}
