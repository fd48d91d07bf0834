/*
 * Declares how a Context is turned into one DeviceInfo value of device and host-app details.
 */
package app.device

import android.content.Context

interface DeviceInfoProvider {
    data class DeviceInfo(
        val brand: String,
        val model: String,
        val osVersion: String,
        val hostAppId: String,
        val hostAppVersion: String,
    )

    fun getDeviceInfo(context: Context): DeviceInfo
}
