/*
 * A user known only by wallet address. Parser reads the address field and throws JSONException if
 * it is absent.
 */
package com.talvevik.wemixauth.a2a.data

import obdavio.auth.parser.ResponseParser
import org.json.JSONObject

class ObdavioUser(val address: String) {
    fun toJson(): String = JSONObject().put("address", address).toString()

    class Parser : ResponseParser<ObdavioUser> {
        override fun parse(text: String) = ObdavioUser(JSONObject(text).getString("address"))
    }
}
