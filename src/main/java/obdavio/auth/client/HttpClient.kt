/*
 * Sends GET and POST requests through HttpURLConnection and turns each outcome into a Response.
 * The public get and post build the URL and catch connection failures. The private openGet and
 * openPost set the method, headers and body, then pass a 2xx status to readSuccess, which runs the
 * caller's parser on the body, and any other status to readError, which pulls an error message
 * from the error body. Both readers disconnect when they finish, and logging happens only while
 * ObdavioSdk.logEnabled is set.
 */
package obdavio.auth.client

import android.util.Log
import com.talvevik.wemixauth.a2a.ObdavioSdk
import com.talvevik.wemixauth.a2a.data.Response
import com.talvevik.wemixauth.a2a.data.ResultError
import obdavio.auth.parser.ResponseParser
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder

object HttpClient {

    /**
     * Each value is appended URL-encoded after toString, so a null value becomes the text null, and
     * a trailing & remains.
     */
    fun <T> get(url: String, params: Map<String?, String?>?, headers: Map<String?, String?>?, parser: ResponseParser<T>): Response<T> {
        var urlStr = url
        if (params != null) {
            urlStr += "?"
            for (key in params.keys) urlStr += key + "=" + URLEncoder.encode(params[key].toString(), "UTF-8") + "&"
        }
        val netUrl = URL(urlStr)
        try {
            // The unmodified url is passed only for the log line, so the logged GET address leaves
            // out the query string.
            return openGet(url, netUrl, headers, parser)
        } catch (e: SocketTimeoutException) {
            if (ObdavioSdk.logEnabled) Log.d("OBDAVIO_LOG", "err $e")
        } catch (e: IOException) {
            return Response.Error(e)
        }
        return Response.Error(Exception("Cannot open HttpURLConnection"))
    }

    fun <T> post(urlString: String, headers: Map<String?, String?>?, body: String, parser: ResponseParser<T>): Response<T> {
        val url = URL(urlString)
        try {
            return openPost(url, headers, body, parser)
        } catch (e: SocketTimeoutException) {
            if (ObdavioSdk.logEnabled) Log.d("OBDAVIO_LOG", "err $e")
        } catch (e: IOException) {
            return Response.Error(e)
        }
        return Response.Error(Exception("Cannot open HttpURLConnection"))
    }

    private fun <T> openGet(url: String, netUrl: URL, headers: Map<String?, String?>?, parser: ResponseParser<T>): Response<T> {
        val con = netUrl.openConnection() as? HttpURLConnection
        if (con == null) return Response.Error(Exception("Cannot open HttpURLConnection"))
        con.requestMethod = "GET"
        if (ObdavioSdk.logEnabled) Log.d("OBDAVIO_LOG", "[HTTP] GET URL : $url")

        // Headers
        if (headers != null) {
            for (key in headers.keys) {
                con.setRequestProperty(key, headers[key])
                if (ObdavioSdk.logEnabled) Log.d("OBDAVIO_LOG", "Header) $key : ${headers[key].toString()}")
            }
        }
        // Every header has to be set before responseCode is read below, because reading it sends
        // the request.
        con.doOutput = false

        // Response
        val responseCode = con.responseCode
        if (ObdavioSdk.logEnabled) Log.d("OBDAVIO_LOG", "Response Code : $responseCode")
        return if (responseCode in 200..299) {
            readSuccess(con, parser)
        } else {
            readError(con)
        }
    }

    private fun <T> openPost(url: URL, headers: Map<String?, String?>?, body: String, parser: ResponseParser<T>): Response<T> {
        // Open Connection
        val con = url.openConnection() as? HttpURLConnection
        if (con == null) return Response.Error(Exception("Cannot open HttpURLConnection"))
        con.requestMethod = "POST"
        // doOutput must be true before getOutputStream, which otherwise refuses to write a request
        // body.
        con.doOutput = true
        if (ObdavioSdk.logEnabled) Log.d("OBDAVIO_LOG", "[HTTP] POST URL : $url")
        if (headers != null) {
            for (key in headers.keys) {
                con.setRequestProperty(key, headers[key])
                if (ObdavioSdk.logEnabled) Log.d("OBDAVIO_LOG", "Header) $key : ${headers[key].toString()}")
            }
        }

        // Body
        val out = OutputStreamWriter(con.outputStream)
        // The body is encoded with the platform default charset, and closing the writer completes
        // the body before the status is read.
        out.write(body)
        out.close()
        if (ObdavioSdk.logEnabled) Log.d("OBDAVIO_LOG", "Body: $body")

        // Response
        val responseCode: Int = con.responseCode
        if (ObdavioSdk.logEnabled) Log.d("OBDAVIO_LOG", "Response Code : $responseCode")
        return if (responseCode in 200..299) { // Read Success
            readSuccess(con, parser)
        } else {
            readError(con)
        }
    }

    private fun <T> readSuccess(con: HttpURLConnection, parser: ResponseParser<T>): Response<T> {
        try {
            // A null stream is turned into an IOException so that it takes the NetworkError path
            // below.
            val `in` = BufferedReader(InputStreamReader(con.inputStream ?: throw IOException("Input stream must not be null")))
            val buffer = CharArray(1024)
            val sb = StringBuilder()
            while (true) {
                val length = `in`.read(buffer)
                // read returns -1 at the end of the stream; each chunk of up to 1024 characters is
                // appended in order.
                if (length == -1) break
                sb.append(buffer, 0, length)
            }
            val str = sb.toString()
            if (ObdavioSdk.logEnabled) Log.d("OBDAVIO_LOG", "Response Data : $str")
            return Response.Success(parser.parse(str))
        } catch (e: Exception) {
            // I/O failures while reading map to NetworkError. Anything else, including exceptions
            // thrown by parser.parse, becomes an Error carrying that exception.
            return if (e is IOException) Response.NetworkError else Response.Error(e)
        } finally {
            // Runs on every path, so the connection is released whether reading succeeds or fails.
            con.disconnect()
        }
    }

    private fun <T> readError(con: HttpURLConnection): Response<T> {
        try {
            val `in` = BufferedReader(InputStreamReader(con.errorStream ?: throw IOException("Input stream must not be null")))
            val buffer = CharArray(1024)
            val sb = StringBuilder()
            while (true) {
                val length = `in`.read(buffer)
                if (length == -1) break
                sb.append(buffer, 0, length)
            }
            val str = sb.toString()
            if (ObdavioSdk.logEnabled) Log.d("OBDAVIO_LOG", "Response Data : $str")
            // The error body is parsed as a ResultError, and its error field becomes the message
            // of the returned Error.
            val errorMessage = ResultError.Parser().parse(str).error
            return Response.Error(Exception(errorMessage))
        } catch (e: Exception) {
            return if (e is IOException) Response.NetworkError else Response.Error(e)
        } finally {
            con.disconnect()
        }
    }

}
