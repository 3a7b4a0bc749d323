/*
 * Converts a raw response body string into a typed result.
 */
package obdavio.auth.parser

interface ResponseParser<T> {
    fun parse(text: String): T
}
