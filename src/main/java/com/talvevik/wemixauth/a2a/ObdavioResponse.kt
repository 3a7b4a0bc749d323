/*
 * An answer carrying an ErrorCause. org.json's put drops null values, so toJson omits message when
 * it is null.
 */
package com.talvevik.wemixauth.a2a

import org.json.JSONObject

open class ObdavioResponse(val reason: ErrorCause, val message: String? = null) {
    fun toJson(): String = JSONObject().put("reason", reason.name).put("message", message).toString()
}
