/*
 * Bridges the Flutter side of the app to Android through two named method channels, each with a
 * dispatcher that answers calls by method name using the notification, push, file and platform
 * helpers. Both channels share one notification-permission flow whose reply can arrive later: the
 * Dart caller's Result is parked in pendingPermissionResult and answered exactly once by the
 * permission callback, the polling loop, onResume or onDestroy. Notification taps reach the
 * activity as launch or new intents and are forwarded to Dart over the android channel. The
 * channels exist only after configureFlutterEngine has run, so every use of them is null-safe.
 */
package com.telnovik.checklist

import androidx.core.app.ActivityCompat

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    companion object {
        private const val TAG = "MainActivity"
        /**
         * Both channel names must match the names the Dart side opens, or calls from Dart find no
         * handler here.
         */
        private const val ANDROID_CHANNEL = "com.telnovik.checklist/android"
        private const val PLATFORM_CHANNEL = "com.telnovik.checklist/platform"
        /**
         * Tags the POST_NOTIFICATIONS request so that onRequestPermissionsResult can tell its
         * answer apart from other permission results.
         */
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1001
        /**
         * Together with HMS_POLL_MAX_ATTEMPTS this bounds the toggle polling: attempts 0 through
         * 20 give up to 21 checks, with the last one about 20 × 500 = 10000 ms after the first.
         */
        private const val HMS_POLL_INTERVAL_MS = 500L
        private const val HMS_POLL_MAX_ATTEMPTS = 20
    }

    /**
     * Assigned in configureFlutterEngine, which is also where the platform handler that reads it
     * is registered, so no platform call can reach it before it is set.
     */
    private lateinit var platformService: PlatformService
    private var androidChannel: MethodChannel? = null
    private var platformChannel: MethodChannel? = null
    /**
     * Holds at most one Dart caller waiting on a notification-permission answer; it is set back to
     * null after every reply, because a Flutter Result must not be answered twice.
     */
    private var pendingPermissionResult: MethodChannel.Result? = null
    /**
     * True only while the pre-Android-13 toggle flow is waiting, either in the polling loop or for
     * the user to come back to the activity.
     */
    private var awaitingHuaweiPrompt = false
    /**
     * Bound to the main looper so that replies from push callbacks are delivered on the platform
     * thread, and so that onResume and onDestroy can cancel the polling runnables it queues.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Built with the activity as its argument; every platform-channel call except the file
        // operations goes through it.
        platformService = PlatformService(this)

        // Both channels use the same binary messenger and differ only in name; the handlers are
        // detached again in onDestroy.
        androidChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, ANDROID_CHANNEL).also {
            it.setMethodCallHandler { call, result ->
                handleAndroidMethodCall(call, result)
            }
        }

        platformChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PLATFORM_CHANNEL).also {
            it.setMethodCallHandler { call, result ->
                handlePlatformMethodCall(call, result)
            }
        }

        Log.d(TAG, "Flutter engine configured with Android and Platform channels")
    }

    /**
     * Dart starts to run only in onStart, and a call sent to it before then is lost, so the launch
     * intent is forwarded from the main handler, after the activity has started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "MainActivity created")

        // Handle notification clicks when app is launched from notification
        mainHandler.post { handleNotificationIntent(intent) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handle notification clicks when app is already running
        handleNotificationIntent(intent)
    }

    override fun onResume() {
        super.onResume()

        // If we're awaiting a Huawei notification toggle response, check if it was enabled
        if (awaitingHuaweiPrompt) {
            // The flag is cleared before the reply is checked, so a later resume does not answer
            // again even when no Result is parked.
            awaitingHuaweiPrompt = false
            pendingPermissionResult?.let { result ->
                // Stop polling since user has returned
                mainHandler.removeCallbacksAndMessages(null)
                // Whatever the toggle state is at the moment the user comes back becomes the final
                // answer, replacing whatever the remaining polls would have found.
                val enabled = getSystemService(NotificationManager::class.java).areNotificationsEnabled()
                Log.d(TAG, "Huawei prompt dismissed on resume, toggle enabled: $enabled")
                pendingPermissionResult = null
                result.success(enabled)
            }
        }
    }

    override fun onDestroy() {
        // Pending polls are cancelled and any waiting Dart caller gets false, so no Future on the
        // Dart side is left waiting for an activity that no longer exists.
        mainHandler.removeCallbacksAndMessages(null)
        pendingPermissionResult?.success(false)
        pendingPermissionResult = null
        androidChannel?.setMethodCallHandler(null)
        platformChannel?.setMethodCallHandler(null)
        androidChannel = null
        platformChannel = null
        super.onDestroy()
        Log.d(TAG, "MainActivity destroyed")
    }

    /**
     * The extras must carry fromNotification=true and a checklistId; -1 serves as the "absent"
     * marker, so an intent without an id is ignored.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        intent?.let {
            if (it.getBooleanExtra("fromNotification", false)) {
                val checklistId = it.getLongExtra("checklistId", -1L)
                if (checklistId != -1L) {
                    Log.d(TAG, "Launched from notification for checklist: $checklistId")
                    // Notify Flutter about the notification click
                    androidChannel?.invokeMethod("onNotificationClicked", checklistId)
                }
            }
        }
    }

    /**
     * Reports whether asking would show the user anything: on API 33+ the runtime dialog always
     * can, while on older versions only devices matched by isHuaweiOrHonor that do not yet have
     * the channel can. Every other case returns false.
     */
    private fun canShowNotificationPrompt(): Boolean {
        // Android 13+ always has the system permission prompt
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return true
        // Huawei/Honor show a prompt once the notification channel is created
        if (isHuaweiOrHonor() && !NotificationHelper.hasNotificationChannel(this)) return true
        return false
    }

    /**
     * Dispatches calls from the android channel by method name; any name not matched here is
     * answered with notImplemented.
     */
    private fun handleAndroidMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "Android method call received: ${call.method}")

        when (call.method) {
            "showToast" -> {
                val message = call.argument<String>("message")
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                result.success(true)
            }

            "requestNotificationPermission" -> {
                requestNotificationPermission(result)
            }

            "checkNotificationPermission" -> {
                result.success(NotificationHelper.checkNotificationPermission(this))
            }

            "getPushToken" -> {
                // The callback's thread is not fixed by this code, so the reply is posted to the
                // main handler; only the token, which may be null, is sent to Dart.
                PushProvider.INSTANCE.getToken(this) { token, error ->
                    mainHandler.post { result.success(token) }
                }
            }

            "deletePushToken" -> {
                PushProvider.INSTANCE.deleteToken(this) { success ->
                    mainHandler.post { result.success(success) }
                }
            }

            "getPushVendor" -> {
                result.success(PushProvider.INSTANCE.vendor(this))
            }

            "scheduleNotification" -> {
                try {
                    // Dart integers arrive as Integer or Long depending on their size, so the
                    // value is read as Number and widened: 5 arrives as Integer and 2^40 as Long,
                    // and both become a Long.
                    val checklistId = call.argument<Number>("checklistId")?.toLong() ?: -1L
                    // The built-in title and message are used only when Dart sends no value for
                    // them.
                    val title = call.argument<String>("title") ?: "\u884c\u52a8\u51c6\u5907\u63d0\u9192"
                    val message = call.argument<String>("message") ?: "\u8bf7\u68c0\u67e5\u60a8\u7684\u884c\u52a8\u51c6\u5907\u4e8b\u9879"
                    // With no triggerTime the reminder falls 3600000 ms, which is one hour, after
                    // the current time.
                    val triggerTime = call.argument<Number>("triggerTime")?.toLong() ?: (System.currentTimeMillis() + 3600000)
                    val slot = call.argument<Number>("slot")?.toInt() ?: 0

                    NotificationHelper.scheduleNotification(this, checklistId, title, message, triggerTime, slot)
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "Error scheduling notification", e)
                    result.error("SCHEDULE_ERROR", e.message, null)
                }
            }

            "cancelNotification" -> {
                try {
                    // A missing id is passed on as -1 rather than rejected, so what happens in
                    // that case depends on NotificationHelper.
                    val checklistId = call.argument<Number>("checklistId")?.toLong() ?: -1L
                    NotificationHelper.cancelNotification(this, checklistId)
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "Error cancelling notification", e)
                    result.error("CANCEL_ERROR", e.message, null)
                }
            }

            "cancelPendingNotifications" -> {
                try {
                    val checklistId = call.argument<Number>("checklistId")?.toLong() ?: -1L
                    NotificationHelper.cancelPendingAlarms(this, checklistId)
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "Error cancelling pending alarms", e)
                    result.error("CANCEL_ERROR", e.message, null)
                }
            }

            "checkExactAlarmPermission" -> {
                // Before API 31 exact alarms need no special grant, so true is reported without
                // asking AlarmManager.
                val enabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    alarmManager.canScheduleExactAlarms()
                } else true
                result.success(enabled)
            }

            "requestExactAlarmPermission" -> {
                // true means only that the system settings page was opened; the grant itself has
                // to be checked again later through checkExactAlarmPermission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                        startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error opening exact alarm settings", e)
                        result.error("SETTINGS_ERROR", e.message, null)
                    }
                } else {
                    result.success(true)
                }
            }

            "canShowNotificationPrompt" -> {
                result.success(canShowNotificationPrompt())
            }

            "getDeviceInfo" -> {
                // Fields are read straight from android.os.Build; sdkVersion is an Int, and all
                // the other values are strings.
                result.success(mapOf(
                    "brand" to Build.BRAND,
                    "model" to Build.MODEL,
                    "sdkVersion" to Build.VERSION.SDK_INT,
                    "versionRelease" to Build.VERSION.RELEASE,
                    "manufacturer" to Build.MANUFACTURER,
                    "product" to Build.PRODUCT
                ))
            }

            "openNotificationSettings" -> {
                // Always answers true, because openNotificationSettings catches and only logs any
                // failure to start the settings screen.
                openNotificationSettings()
                result.success(true)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Dispatches calls from the platform channel. Its requestNotificationPermission branch shares
     * the same method and pending Result with the android channel, so a request on either channel
     * supersedes one still waiting on the other.
     */
    private fun handlePlatformMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "Platform method call received: ${call.method}")

        when (call.method) {
            "getStorageInfo" -> {
                try {
                    val storageInfo = platformService.getStorageInfo()
                    result.success(storageInfo)
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting storage info", e)
                    result.error("STORAGE_INFO_ERROR", e.message, null)
                }
            }

            "requestNotificationPermission" -> {
                requestNotificationPermission(result)
            }

            "checkNotificationPermission" -> {
                result.success(platformService.checkNotificationPermission())
            }

            "clearCache" -> {
                try {
                    val success = platformService.clearAppCache()
                    result.success(success)
                } catch (e: Exception) {
                    Log.e(TAG, "Error clearing cache", e)
                    result.error("CLEAR_CACHE_ERROR", e.message, null)
                }
            }

            "getCacheSize" -> {
                try {
                    val cacheSize = platformService.getCacheSize()
                    result.success(cacheSize)
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting cache size", e)
                    result.error("CACHE_SIZE_ERROR", e.message, null)
                }
            }

            "exportData" -> {
                try {
                    // With no fileName the default base name is used, and missing content becomes
                    // an empty string, so an export proceeds with empty data.
                    val fileName = call.argument<String>("fileName") ?: "checklist_backup"
                    val content = call.argument<String>("content") ?: ""
                    val success = FileUtils.exportToFile(this, fileName, content)
                    result.success(success)
                } catch (e: Exception) {
                    Log.e(TAG, "Error exporting data", e)
                    result.error("EXPORT_ERROR", e.message, null)
                }
            }

            "importData" -> {
                try {
                    // A missing path is passed to FileUtils as an empty string rather than
                    // rejected here.
                    val filePath = call.argument<String>("filePath") ?: ""
                    val content = FileUtils.importFromFile(this, filePath)
                    result.success(content)
                } catch (e: Exception) {
                    Log.e(TAG, "Error importing data", e)
                    result.error("IMPORT_ERROR", e.message, null)
                }
            }

            "getAppInfo" -> {
                try {
                    val appInfo = platformService.getAppInfo()
                    result.success(appInfo)
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting app info", e)
                    result.error("APP_INFO_ERROR", e.message, null)
                }
            }

            "vibrate" -> {
                try {
                    val duration = call.argument<Int>("duration")
                    getSystemService(Vibrator::class.java).vibrate(VibrationEffect.createOneShot(duration.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "Error vibrating", e)
                    result.error("VIBRATE_ERROR", e.message, null)
                }
            }

            "getBackupFiles" -> {
                try {
                    val backupFiles = FileUtils.getBackupFiles(this)
                    // The list is returned as a single JSON text rather than as a list of maps, so
                    // Dart must decode it, for example
                    // [{"name":"a","path":"/x/a","size":12,"lastModified":1700}].
                    val jsonArray = org.json.JSONArray()
                    for (file in backupFiles) {
                        val jsonObject = org.json.JSONObject()
                        jsonObject.put("name", file.name)
                        jsonObject.put("path", file.path)
                        jsonObject.put("size", file.size)
                        jsonObject.put("lastModified", file.lastModified)
                        jsonArray.put(jsonObject)
                    }
                    result.success(jsonArray.toString())
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting backup files", e)
                    result.error("BACKUP_FILES_ERROR", e.message, null)
                }
            }

            "getDatabaseSize" -> {
                try {
                    val databaseSize = platformService.getDatabaseSize()
                    result.success(databaseSize)
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting database size", e)
                    result.error("DATABASE_SIZE_ERROR", e.message, null)
                }
            }

            "getNetworkInfo" -> {
                try {
                    val networkInfo = platformService.getNetworkInfo()
                    result.success(networkInfo)
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting network info", e)
                    result.error("NETWORK_INFO_ERROR", e.message, null)
                }
            }

            "getBatteryInfo" -> {
                try {
                    val batteryInfo = platformService.getBatteryInfo()
                    result.success(batteryInfo)
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting battery info", e)
                    result.error("BATTERY_INFO_ERROR", e.message, null)
                }
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    private fun isHuaweiOrHonor(): Boolean {
        // Matches substrings of the lowercased manufacturer and brand, so values such as "HUAWEI"
        // or "HONOR" also match.
        val mfr = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        return mfr.contains("huawei") || mfr.contains("honor") ||
               brand.contains("huawei") || brand.contains("honor")
    }

    private fun openNotificationSettings() {
        try {
            // Opens the per-app notification page for this package; FLAG_ACTIVITY_NEW_TASK starts
            // it as a separate task.
            val intent = Intent().apply {
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error opening notification settings", e)
        }
    }

    /**
     * Three outcomes below API 33: already enabled gives true at once; a device matched by
     * isHuaweiOrHonor with no channel starts the deferred toggle flow; anything else gives false.
     * On API 33+ an existing grant gives true, and otherwise the runtime dialog is shown and the
     * answer is deferred.
     */
    private fun requestNotificationPermission(result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Pre-Android 13: check if notifications are enabled
            val enabled = getSystemService(NotificationManager::class.java).areNotificationsEnabled()
            if (enabled) {
                result.success(true)
                return
            }
            // Huawei/Honor hide per-app notification toggle until channel is created
            if (isHuaweiOrHonor() && !NotificationHelper.hasNotificationChannel(this)) {
                // Per the inline note, creating the channel is the step that shows the toggle
                // prompt on these devices, which is also why canShowNotificationPrompt stops
                // returning true once the channel exists.
                NotificationHelper.createNotificationChannel(this)
                // Store result and poll until the toggle is enabled or the user returns
                pendingPermissionResult?.success(false)
                // Any earlier request that is still waiting is answered false before its Result is
                // replaced, so that caller is not left waiting forever.
                pendingPermissionResult = result
                awaitingHuaweiPrompt = true
                // The user may enable the toggle without leaving the activity, so polling catches
                // that case while onResume catches the return from another screen.
                pollNotificationToggle(attempt = 0)
                return
            }
            Log.d(TAG, "No notification prompt available on this device, returning false")
            result.success(false)
            return
        }

        // Android 13+
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            result.success(true)
            return
        }

        pendingPermissionResult?.success(false)
        pendingPermissionResult = result
        // The answer arrives asynchronously in onRequestPermissionsResult, which takes the Result
        // just stored here.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            NOTIFICATION_PERMISSION_REQUEST_CODE
        )
    }

    private fun pollNotificationToggle(attempt: Int) {
        // Each call checks once and ends the flow on success; otherwise it either gives up at
        // attempt 20 or queues the next check.
        val enabled = getSystemService(NotificationManager::class.java).areNotificationsEnabled()
        if (enabled) {
            Log.d(TAG, "Notification toggle enabled after Huawei prompt")
            awaitingHuaweiPrompt = false
            pendingPermissionResult?.success(true)
            pendingPermissionResult = null
            return
        }
        // Once it gives up the answer is false, even though the user can still enable
        // notifications later from settings.
        if (attempt >= HMS_POLL_MAX_ATTEMPTS) {
            Log.d(TAG, "Notification toggle still disabled after timeout")
            awaitingHuaweiPrompt = false
            pendingPermissionResult?.success(false)
            pendingPermissionResult = null
            return
        }
        // Each retry is queued on mainHandler, which is why removeCallbacksAndMessages in onResume
        // and onDestroy stops the loop.
        mainHandler.postDelayed({ pollNotificationToggle(attempt + 1) }, HMS_POLL_INTERVAL_MS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // grantResults is empty when the request is interrupted, so the size check turns that
            // case into a denial instead of an index error.
            val granted = grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
            Log.d(TAG, "Notification permission result: $granted")
            pendingPermissionResult?.success(granted)
            pendingPermissionResult = null
        }
    }

    // Deep links are not handled by the Flutter engine
    override fun shouldHandleDeeplinking(): Boolean {
        // Returning false keeps the Flutter engine from turning the launch intent's data into an
        // initial route, so notification taps reach Dart only through handleNotificationIntent.
        return false
    }
}
