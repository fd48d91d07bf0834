/*
 * Stamps every outgoing request with two fixed headers naming the client origin and release,
 * replacing any same-named headers already set.
 */
package beacon.push

import okhttp3.Interceptor
import okhttp3.Response

class OriginInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(
            chain.request()
                .newBuilder()
                .header("Melvinia-Origin", "Beacon-Android")
                .header("Melvinia-Release", "7.0.2")
                .build()
        )
    }
}
