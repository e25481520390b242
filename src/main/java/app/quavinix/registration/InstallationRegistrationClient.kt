/*
 * Registers this installation with the backend for push notifications. register first gets a
 * device token under a 12-second timeout and checks both ids. It then builds a JSON body with
 * registrationPayload and posts it through the replaceable httpPost function. Each caught failure
 * becomes RegistrationResult.Failed, while coroutine cancellation is rethrown.
 */
package app.quavinix.registration

import app.quavinix.network.BoundedHttpTransport
import app.quavinix.notifications.escapeJson
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

class InstallationRegistrationClient(
    private val backendBaseUrl: String,
    private val tokenProvider: DeviceTokenProvider,
    private val httpPost: (url: String, json: String) -> HttpResponse = BoundedHttpTransport::postJson
) {
    suspend fun register(installationId: String): RegistrationResult {
        val deviceToken = try {
            withTimeoutOrNull(TOKEN_REQUEST_TIMEOUT_MS) {
                tokenProvider.getDeviceToken().trim()
            } ?: return RegistrationResult.Failed("Не получилось получить токен уведомлений. Попробуйте ещё раз.")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return RegistrationResult.Failed(error.message ?: "Не получилось получить device token")
        }
        // The token was trimmed above, so a token made only of whitespace fails here.
        if (installationId.isBlank() || deviceToken.isBlank()) {
            return RegistrationResult.Failed("Нужны installation id и device token")
        }

        val trimmedInstallationId = installationId.trim()
        val payload = registrationPayload(trimmedInstallationId, deviceToken = deviceToken)
        return try {
            val response = httpPost(
                backendBaseUrl.trimEnd('/') + "/installations/register",
                payload
            )
            // Any 2xx status counts as success; for example, 204 registers, while 301 or 500 fails
            // with the code in the message.
            if (response.statusCode in 200..299) {
                RegistrationResult.Registered(trimmedInstallationId, "fcm")
            } else {
                RegistrationResult.Failed("Не получилось зарегистрировать устройство: backend вернул ${response.statusCode}")
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: IOException) {
            RegistrationResult.Failed("Не получилось зарегистрировать устройство. Попробуйте ещё раз.")
        } catch (error: RuntimeException) {
            RegistrationResult.Failed("Не получилось зарегистрировать устройство. Попробуйте ещё раз.")
        }
    }

    /**
     * Each value is escaped before it is inserted, and trimIndent strips the surrounding blank
     * lines and indentation, leaving a single-line JSON object.
     */
    fun registrationPayload(
        installationId: String,
        provider: String = "fcm",
        deviceToken: String
    ): String = """
            {"installation_id":"${escapeJson(installationId)}","provider":"${escapeJson(provider)}","device_token":"${escapeJson(deviceToken)}"}
        """.trimIndent()

    private companion object {
        const val TOKEN_REQUEST_TIMEOUT_MS = 12_000L
    }
}
