/*
 * An IOException subtype with no message, so callers can catch it by type.
 */
package app.quavinix.notifications

import java.io.IOException

internal class ImageBodyTooLargeException : IOException()
