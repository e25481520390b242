/*
 * Device token provider that always returns the token it was built with.
 */
package app.quavinix.registration

class StaticDeviceTokenProvider(private val token: String) : DeviceTokenProvider {
    override suspend fun getDeviceToken(): String = token
}
