/*
 * Gathers device and host-app details from Build constants and the given Context's package data.
 * getDeviceInfo reads the tablet flag first to build the OS string, then takes the package name
 * and version from getAppInfo, which never throws.
 */
package app.device

import android.content.Context
import android.os.Build
import com.melvinia.beacon.ui.R

class AndroidDeviceInfoProvider : DeviceInfoProvider {
    private fun isTablet(context: Context): Boolean {
        return context.resources.getBoolean(R.bool.hs_beacon_is_tablet)
    }

    private fun getAppInfo(context: Context): Pair<String, String> {
        // A null versionName falls back to "1.0.0", and any exception, including one from reading
        // the package name, yields ("Unknown", "1.0.0").
        return try {
            val packageName = context.packageName
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            val version = packageInfo.versionName ?: "1.0.0"
            Pair(packageName, version)
        } catch (_: Exception) {
            Pair("Unknown", "1.0.0")
        }
    }

    override fun getDeviceInfo(context: Context): DeviceInfoProvider.DeviceInfo {
        val isTablet = isTablet(context)
        // With RELEASE "14", tablets get "Android 14 Tablet" and other devices get "Android 14".
        val osVersion = if (isTablet) {
            "Android ${Build.VERSION.RELEASE} Tablet"
        } else {
            "Android ${Build.VERSION.RELEASE}"
        }
        val (packageName, appVersion) = getAppInfo(context)

        return DeviceInfoProvider.DeviceInfo(
            brand = Build.MANUFACTURER,
            model = Build.MODEL,
            osVersion = osVersion,
            hostAppId = packageName,
            hostAppVersion = appVersion,
        )
    }
}
