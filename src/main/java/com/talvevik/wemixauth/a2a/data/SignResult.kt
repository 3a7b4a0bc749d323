/*
 * The wallet's signing answer. Parser is given the whole approved poll reply from a2a, so extra
 * fields such as status are ignored. toJson writes back only address and signatureList, so a parse
 * followed by toJson keeps those two fields.
 */
package com.talvevik.wemixauth.a2a.data

import obdavio.auth.parser.ResponseParser
import org.json.JSONArray
import org.json.JSONObject

/** One signature per item of the SignPayload, in its order. */
class SignResult(val address: String, val signatureList: List<String>) {
    fun toJson(): String =
        JSONObject().put("address", address).put("signatureList", JSONArray(signatureList)).toString()

    class Parser : ResponseParser<SignResult> {
        override fun parse(text: String): SignResult {
            val json = JSONObject(text)
            val list = json.getJSONArray("signatureList")
            return SignResult(json.getString("address"), (0 until list.length()).map { list.getString(it) })
        }
    }
}
