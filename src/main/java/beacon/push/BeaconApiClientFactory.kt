/*
 * Builds a BeaconApiClient from its two dependencies and adds nothing else.
 */
package beacon.push

import app.device.UserInfo
import com.melvinia.beacon.internal.data.remote.api.PushApiService

object BeaconApiClientFactory {
    fun create(
        identityProvider: UserInfo,
        apiService: PushApiService,
    ): BeaconApiClient = BeaconApiClient(identityProvider, apiService)
}
