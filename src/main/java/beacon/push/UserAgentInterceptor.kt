package beacon.push

import android.os.Build
import app.device.UserInfo
import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor(
    private val identityProvider: UserInfo,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Built per request from UserInfo.appId and Build fields. A null app id would appear as the
        // literal text "null".
        val userAgent = "${identityProvider.appId} Android/7.0.2 " +
                "(${Build.MANUFACTURER}; ${Build.MODEL}; Android ${Build.VERSION.RELEASE})"

        return chain.proceed(
            chain.request()
                .newBuilder()
                .header("User-Agent", userAgent)
                .build()
        )
    }
}
