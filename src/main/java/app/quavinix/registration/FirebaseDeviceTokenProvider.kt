/*
 * Gets the Firebase Cloud Messaging token and turns its callback-based Task into a suspending
 * call. On success the call resumes with the token. A listener failure and a RuntimeException
 * thrown while starting the request both go through one helper. That helper prefers a non-blank
 * fallback token and otherwise resumes with a runtime exception.
 */
package app.quavinix.registration

import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

class FirebaseDeviceTokenProvider(
    private val fallbackToken: String? = null
) : DeviceTokenProvider {
    override suspend fun getDeviceToken(): String = suspendCancellableCoroutine { continuation ->
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token -> if (continuation.isActive) continuation.resume(token) }
                .addOnFailureListener { error -> resumeFallbackOrError(continuation, error) }
        } catch (error: RuntimeException) {
            resumeFallbackOrError(continuation, error)
        }
    }

    private fun resumeFallbackOrError(
        continuation: CancellableContinuation<String>,
        error: Exception
    ) {
        if (!continuation.isActive) return
        // A blank fallback counts as absent; for example, fallbackToken = "  " still passes on the
        // error.
        if (!fallbackToken.isNullOrBlank()) {
            continuation.resume(fallbackToken)
        } else if (error is RuntimeException) {
            continuation.resumeWithException(error)
        } else {
            // Checked exceptions are wrapped so callers only see runtime failures
            continuation.resumeWithException(RuntimeException(error))
        }
    }
}
