/*
 * Parses the "error" field of a response body. A missing field throws JSONException.
 */
package com.talvevik.wemixauth.a2a.data

import obdavio.auth.parser.ResponseParser
import org.json.JSONObject

class ResultError(val error: String) {
    class Parser : ResponseParser<ResultError> {
        override fun parse(text: String) = ResultError(JSONObject(text).getString("error"))
    }
}
