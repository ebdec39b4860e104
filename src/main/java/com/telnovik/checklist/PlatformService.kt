/*
 * Answers the platform channel's device and storage questions for MainActivity: storage and cache,
 * the app's package facts, the database size, the network and the battery. Every answer is a value
 * or a map of strings, numbers and booleans, as Flutter's codec carries them.
 */
package com.telnovik.checklist

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.StatFs
import androidx.core.content.pm.PackageInfoCompat
import java.io.File

/**
 * Nothing is cached: each method reads the activity's context and system services again on every
 * call.
 */
class PlatformService(private val activity: Activity) {

    fun getStorageInfo(): Map<String, Any?> {
        // StatFs is opened on the internal files directory, so both sizes describe the app's data
        // partition. freeBytes reports availableBytes, the space the app can use, not every free
        // block.
        val stat = StatFs(activity.filesDir.absolutePath)
        return mapOf(
            "totalBytes" to stat.totalBytes,
            "freeBytes" to stat.availableBytes,
            "externalStorageMounted" to FileUtils.hasExternalStoragePermission(activity),
            "backupDirectory" to FileUtils.getBackupDirectory(activity)?.absolutePath
        )
    }

    fun checkNotificationPermission(): Boolean = NotificationHelper.checkNotificationPermission(activity)

    fun clearAppCache(): Boolean = FileUtils.clearCache(activity)

    fun getCacheSize(): Long = FileUtils.getCacheSize(activity)

    fun getAppInfo(): Map<String, Any?> {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return mapOf(
            "packageName" to activity.packageName,
            "versionName" to info.versionName,
            "versionCode" to PackageInfoCompat.getLongVersionCode(info)
        )
    }

    /**
     * File.length() returns 0 for a file that does not exist, so an app with no database yet
     * reports 0.
     */
    fun getDatabaseSize(): Long = File(FileUtils.getDatabasePath(activity)).length()

    fun getNetworkInfo(): Map<String, Any> {
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        // The checks run in order: a network with both Wi-Fi and cellular transports reports
        // "wifi". Capabilities are null when there is no active network, which gives "none".
        val type = when {
            capabilities == null -> "none"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        // Only the INTERNET capability counts as connected; the comparison with true turns a null
        // capabilities object into false.
        val connected = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        return mapOf("isConnected" to connected, "type" to type)
    }

    fun getBatteryInfo(): Map<String, Any> {
        val manager = activity.getSystemService(BatteryManager::class.java)
        return mapOf(
            "level" to manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
            "isCharging" to manager.isCharging
        )
    }
}
