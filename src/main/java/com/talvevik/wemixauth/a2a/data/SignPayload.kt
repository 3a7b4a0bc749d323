/*
 * Parses the sign request text into an address and the items to sign. The array's order is kept,
 * and an empty array gives an empty list. A missing key throws JSONException.
 */
package com.talvevik.wemixauth.a2a.data

import obdavio.auth.parser.ResponseParser
import org.json.JSONObject

/** What Unity asks the wallet to sign: {"address":…,"signDataList":[…]}. */
class SignPayload(val address: String, val signDataList: List<String>) {
    class Parser : ResponseParser<SignPayload> {
        override fun parse(text: String): SignPayload {
            val json = JSONObject(text)
            val list = json.getJSONArray("signDataList")
            return SignPayload(json.getString("address"), (0 until list.length()).map { list.getString(it) })
        }
    }
}
