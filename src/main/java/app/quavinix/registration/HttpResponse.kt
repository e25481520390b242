/*
 * Status code and body text of an HTTP response.
 */
package app.quavinix.registration

data class HttpResponse(val statusCode: Int, val body: String)
