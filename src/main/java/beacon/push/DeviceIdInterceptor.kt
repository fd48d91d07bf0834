/*
 * Adds the device id from UserInfo as a header on every request. The id is read again on each
 * call, and it replaces any earlier header of that name.
 */
package beacon.push

import app.device.UserInfo
import okhttp3.Interceptor
import okhttp3.Response

class DeviceIdInterceptor(
    private val identityProvider: UserInfo,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val deviceId = identityProvider.deviceId
        return chain.proceed(
            chain.request()
                .newBuilder()
                .header("Beacon-Device-ID", deviceId)
                .build(),
        )
    }
}
