/*
 * The app's start. Robolectric is the Android host, and this class does the Dart side's part: it
 * launches MainActivity as Android does, reads calls from the file named by -Dcalls, one a line, and
 * prints each answer and each call that Android makes to Dart. Lines:
 *   android|platform <method> [JSON arguments]   a call on that channel; $backups in the
 *                                                arguments stands for the backup folder's path
 *   device alarms                                fire the alarms that are due
 *   device boot                                  reboot: alarms are lost, BOOT_COMPLETED is sent
 *   device tap                                   tap the newest notification
 *   device install <package>                     install a package (com.huawei.hwid: HMS Core)
 *   device permission grant|deny                 answer the last permission dialog
 *   device cache <path> <text>                   put a file into the app's cache
 * Blank lines and lines starting with # are skipped.
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=example/calls.txt
 */
package example

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.os.Vibrator
import com.telnovik.checklist.FileUtils
import com.telnovik.checklist.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator
import java.io.File

/**
 * A single test with no assertions: its outcome is the printed transcript, each echoed line
 * followed by its indented results.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        // Robolectric's StatFs shadow counts in 4096-byte blocks, so the 1048576 total and 262144
        // free blocks registered below give the 4 GB and 1 GB.
        val app = RuntimeEnvironment.getApplication()
        // The device: 4 GB of storage with 1 GB free, a battery at 80 % on its charger, Wi-Fi.
        ShadowStatFs.registerStats(app.filesDir, 1048576, 262144, 262144)
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply { setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80); setIsCharging(true) }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The capabilities are attached to the shadow's default active network, so code asking
        // about activeNetwork sees Wi-Fi with internet.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // The manifest's launcher intent gives MainActivity the action and category a launcher
        // would use; the run fails here if no launcher activity is declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() runs create, start and resume; FlutterActivity's onCreate registers the channels
        // and its onStart marks Dart as running, so calls the app makes to Dart during onCreate
        // are dropped by the messenger.
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val activity = controller.get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // Setting the listener replays, in order, the calls Android made to Dart after onStart
        // while no listener was set; later calls print as they happen.
        messenger.setDartListener { channel, call -> println("  to Dart on $channel: ${call.method}(${show(call.arguments)})") }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // How many toasts have already been reported, so each line reports only toasts shown while
        // it ran, and then only the latest one's text.
        var toasts = 0

        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // A limit of 3 keeps JSON arguments whole even with spaces: android save {"a": 1}
            // gives android, save and {"a": 1}.
            val parts = line.split(Regex("\\s+"), 3)
            when {
                parts[0] == "device" -> when (parts.getOrNull(1)) {
                    "alarms" -> {
                        // The due alarms are copied into a list before any fires, so alarms the
                        // app sets while handling one are not fired in the same step.
                        val due = alarms.scheduledAlarms.filter { it.triggerAtMs <= System.currentTimeMillis() }
                        due.forEach { alarms.fireAlarm(it) }
                        idle()
                        println("  fired ${due.size}, still set ${alarms.scheduledAlarms.size}, notifications shown ${notifications.activeNotifications.size}")
                    }
                    "boot" -> {
                        // Cancelling each alarm by its PendingIntent through AlarmManager clears
                        // it from the shadow, as a reboot clears real alarms; the boot broadcast
                        // then lets the app set them again.
                        alarms.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
                        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
                        idle()
                        println("  alarms set ${alarms.scheduledAlarms.size}")
                    }
                    "tap" -> {
                        val newest = notifications.allNotifications.lastOrNull()
                        if (newest == null) {
                            println("  no notification")
                        } else {
                            // Robolectric records the activity start made by the PendingIntent
                            // instead of launching it; the recorded intent then reaches the
                            // running MainActivity through onNewIntent.
                            newest.contentIntent.send()
                            idle()
                            shadowOf(app).nextStartedActivity?.let { controller.newIntent(it) }
                            idle()
                        }
                    }
                    "install" -> {
                        // Only the package name is set, enough for getPackageInfo(name, 0) to
                        // succeed: com.huawei.hwid makes HuaweiApiAvailability answer SUCCESS,
                        // com.hihonor.android.pushagent makes checkSupportHonorPush true.
                        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = parts[2] })
                        println("  installed ${parts[2]}")
                    }
                    "permission" -> {
                        val request = shadowOf(activity).lastRequestedPermission
                        if (request == null) {
                            println("  no permission request")
                        } else {
                            val granted = parts.getOrNull(2) == "grant"
                            // Granting in the shadow application first keeps later
                            // checkSelfPermission calls in line with the granted result the
                            // activity is told; any word but grant, or none, denies.
                            if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
                            val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { answer })
                            idle()
                        }
                    }
                    "cache" -> {
                        // The rest splits once at the first whitespace: backups/a.json {"x":1}
                        // gives the relative path backups/a.json and the text {"x":1}.
                        val (path, text) = parts[2].split(Regex("\\s+"), 2)
                        File(activity.cacheDir, path).apply { parentFile!!.mkdirs() }.writeText(text)
                        println("  cached $path")
                    }
                    else -> println("  unknown device line")
                }
                parts[0] == "android" || parts[0] == "platform" -> {
                    // $backups is replaced in the raw text before JSON parsing; an absent backup
                    // folder gives an empty path, and a line with no arguments sends null.
                    val arguments = parts.getOrNull(2)?.replace("\$backups", FileUtils.getBackupDirectory(activity)?.path ?: "")?.let { JSONObject(it) }
                    var answered = false
                    // The channel is com.telnovik.checklist/android or /platform;
                    // BinaryMessenger.send calls the handler at once, and a channel with no
                    // handler answers not implemented.
                    messenger.send("com.telnovik.checklist/${parts[0]}", MethodCall(parts[1], arguments), object : MethodChannel.Result {
                        override fun success(result: Any?) { answered = true; println("  ${parts[1]} -> ${show(result)}") }
                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answered = true; println("  ${parts[1]} -> error $errorCode $errorMessage") }
                        override fun notImplemented() { answered = true; println("  ${parts[1]} -> not implemented") }
                    })
                    // An answer may come later from work posted to the main thread, so the main
                    // looper runs every 10 ms for up to two seconds of wall time before moving on.
                    val until = System.currentTimeMillis() + 2000
                    while (!answered && System.currentTimeMillis() < until) {
                        idle()
                        Thread.sleep(10)
                    }
                    if (!answered) println("  (waiting)")
                }
                else -> println("  unknown line")
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("  toast shown: ${ShadowToast.getTextOfLatestToast()}")
            }
            // Resetting the shadow keeps the same vibration from being reported again after the
            // next line.
            if (vibrator.isVibrating) {
                println("  vibrating for ${vibrator.milliseconds} ms")
                ShadowVibrator.reset()
            }
        }
        controller.pause().stop().destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Maps and lists print as JSON text, nested values included; anything else prints through
     * toString, and null as null.
     */
    private fun show(value: Any?): String = when (value) {
        is Map<*, *> -> JSONObject(value).toString()
        is List<*> -> JSONArray(value).toString()
        else -> value.toString()
    }
}
