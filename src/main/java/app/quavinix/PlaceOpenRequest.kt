/*
 * Pairs a place slug with an occurrence number so repeated requests differ.
 */
package app.quavinix

data class PlaceOpenRequest(val slug: String, val occurrence: Long)
