/*
 * Builds a user-agent string from one fixed package's version and the DeviceInfo fields. Each
 * field is passed through sanitize, so no value can add separators to the format.
 */
package app.device

import android.content.Context
import android.content.pm.PackageManager

object UserAgentBuilder {
    fun buildUserAgent(
        context: Context,
        deviceInfoProvider: DeviceInfoProvider = AndroidDeviceInfoProvider()
    ): String {
        val appVersion = getAppVersion(context)
        val deviceInfo = deviceInfoProvider.getDeviceInfo(context)

        val brand = sanitize(deviceInfo.brand)
        val model = sanitize(deviceInfo.model)
        val osVersion = sanitize(deviceInfo.osVersion)
        // With hostAppId "x.y" and version "2.0" this is "x.y/2.0". A brand of "A;B" becomes "A-B"
        // before it is placed in the parentheses.
        val hostAppId = "${sanitize(deviceInfo.hostAppId)}/${sanitize(deviceInfo.hostAppVersion)}"

        return "BeaconMobileSDK/$appVersion ($brand; $model; $osVersion; $hostAppId)"
    }

    // Replaces characters that have a meaning in the user agent format
    private fun sanitize(value: String): String {
        return value
            .replace(";", "-")
            .replace("/", "-")
            .replace("(", "-")
            .replace(")", "-")
    }

    private fun getAppVersion(context: Context): String {
        return try {
            // Only NameNotFoundException is caught, so other errors propagate. A package that is
            // not installed and a null versionName both give "1.0.0".
            context.packageManager.getPackageInfo("com.melvinia.beacon", 0).versionName ?: "1.0.0"
        } catch (_: PackageManager.NameNotFoundException) {
            "1.0.0"
        }
    }
}
