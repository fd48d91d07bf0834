/*
 * Builds the Retrofit PushApiService used by BeaconApiClient. It uses an OkHttp client that adds
 * device-id, user-agent and origin headers, with optional full-body logging, and a Moshi converter
 * for JSON.
 */
package beacon.push

import app.device.UserInfo
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.data.remote.api.PushApiService
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object PushApiServiceFactory {
    /** System property that points the API at another address, such as a local test server. */
    const val BASE_URL_PROPERTY = "com.melvinia.beacon.apiBaseUrl"

    fun createService(identityProvider: UserInfo): PushApiService {
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(DeviceIdInterceptor(identityProvider))
            .addInterceptor(UserAgentInterceptor(identityProvider))
            .addInterceptor(OriginInterceptor())
            .apply {
                // This is read once per createService call, so toggling logs later has no effect
                // on a service already built. Because the logger is added last, it sees the
                // headers set by the earlier interceptors.
                if (Beacon.logsEnabled()) {
                    addInterceptor(HttpLoggingInterceptor().apply {
                        level = HttpLoggingInterceptor.Level.BODY
                    })
                }
            }
            .build()

        // KotlinJsonAdapterFactory lets Moshi map Kotlin classes by reflection, honouring
        // constructor parameters and nullability.
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()

        return Retrofit.Builder()
            .baseUrl(System.getProperty(BASE_URL_PROPERTY, "https://beaconapi.melvinia.net/v1/"))
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(PushApiService::class.java)
    }
}
