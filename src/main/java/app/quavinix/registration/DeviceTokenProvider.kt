/*
 * Abstraction for getting a push notification device token by suspending.
 */
package app.quavinix.registration

interface DeviceTokenProvider {
    suspend fun getDeviceToken(): String
}
