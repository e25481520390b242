/*
 * Outcome of a registration: success with id and provider, or a failure reason.
 */
package app.quavinix.registration

sealed interface RegistrationResult {
    data class Registered(
        val installationId: String,
        val provider: String
    ) : RegistrationResult

    data class Failed(val reason: String) : RegistrationResult
}
