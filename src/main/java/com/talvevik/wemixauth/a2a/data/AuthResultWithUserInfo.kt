/*
 * The login answer. toJson nests the user as a JSON object by reparsing its text, not as a string.
 */
package com.talvevik.wemixauth.a2a.data

import org.json.JSONObject

class AuthResultWithUserInfo(val accessToken: String, val refreshToken: String, val user: ObdavioUser) {
    fun toJson(): String = JSONObject().put("accessToken", accessToken).put("refreshToken", refreshToken)
        .put("user", JSONObject(user.toJson())).toString()
}
