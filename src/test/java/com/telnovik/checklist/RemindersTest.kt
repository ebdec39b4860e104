package com.telnovik.checklist

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val dart = DartSide()
    /**
     * A shadow of the app's AlarmManager, so the test can list scheduled alarms and fire them.
     */
    private val alarms = shadowOf(dart.app.getSystemService(AlarmManager::class.java))
    private val notifications = dart.app.getSystemService(NotificationManager::class.java)
    /**
     * One hour ahead, so these alarms are never fired by fireDue; a trigger time of 1000 lies far
     * in the past and fires at once.
     */
    private val future = System.currentTimeMillis() + 3600000

    private fun schedule(checklistId: Long, slot: Int, triggerTime: Long) =
        dart.call("android", "scheduleNotification", mapOf("checklistId" to checklistId, "slot" to slot, "title" to "Trip", "message" to "Pack", "triggerTime" to triggerTime))

    private fun fireDue() {
        // Fires only alarms that are due. fireAlarm sends the broadcast, and idling lets the
        // receiver run on the main looper.
        alarms.scheduledAlarms.filter { it.triggerAtMs <= System.currentTimeMillis() }.forEach { alarms.fireAlarm(it) }
        dart.idle()
    }

    private fun answerDialog(granted: Boolean) {
        // The last permission request the activity made, which must ask only for
        // POST_NOTIFICATIONS.
        val request = shadowOf(dart.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        if (granted) shadowOf(dart.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Delivered as the framework delivers a closed dialog, which also lets the activity ask again.
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(answer))
        // Calls the activity's own dispatchRequestPermissionsResult through reflection, with the
        // request code and an Intent holding the permission names and results.
        ReflectionHelpers.callInstanceMethod<Unit>(dart.activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.java, request.requestCode), ClassParameter.from(Intent::class.java, data))
    }

    /** Below Android 13, on a device of that brand whose notifications are off. */
    private fun oldDeviceWithNotificationsOff(brand: String) {
        // SDK 32 is below Android 13 (33), where no POST_NOTIFICATIONS permission exists to
        // request.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", brand)
        shadowOf(notifications).setNotificationsEnabled(false)
    }

    @Test
    fun twoSlotsFireShowAndATapReachesDart() {
        assertEquals(true, schedule(7, 0, 1000))
        assertEquals(true, schedule(7, 1, 1000))
        // The two slots of checklist 7 have different keys ("7:0" and "7:1"), so they get two
        // separate alarms.
        assertEquals(2, alarms.scheduledAlarms.size)
        fireDue()
        val shown = shadowOf(notifications).allNotifications
        assertEquals(2, shown.size)
        // Taps the second notification. Its content intent opens MainActivity with the checklist
        // id.
        shown[1].contentIntent.send()
        dart.idle()
        val tap = shadowOf(dart.app).nextStartedActivity
        // Delivers the tap to the running activity as a new intent.
        dart.controller.newIntent(tap)
        assertEquals(listOf("onNotificationClicked(7)"), dart.toDart)
        // With the app closed, the tap starts it, and reaches Dart once Dart runs.
        dart.controller.pause().stop().destroy()
        // A new activity launched with the tap intent stands for an app started cold from the
        // notification.
        val coldStart = DartSide(tap)
        coldStart.idle()
        assertEquals(listOf("onNotificationClicked(7)"), coldStart.toDart)
    }

    @Test
    fun cancelNotificationRemovesOnlyThatChecklist() {
        schedule(7, 0, 1000)
        schedule(7, 1, future)
        schedule(8, 0, future)
        // Only slot 0 of checklist 7 is due, so only that one is shown.
        fireDue()
        assertEquals(true, dart.call("android", "cancelNotification", mapOf("checklistId" to 7)))
        assertTrue(notifications.activeNotifications.isEmpty())
        // Only checklist 8's alarm is left, identified by the checklistId extra.
        assertEquals(listOf(8L), alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getLongExtra("checklistId", -1) })
    }

    @Test
    fun cancelPendingKeepsWhatIsShown() {
        schedule(7, 0, 1000)
        schedule(7, 1, future)
        fireDue()
        assertEquals(true, dart.call("android", "cancelPendingNotifications", mapOf("checklistId" to 7)))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // The slot 0 notification that was already shown stays, since only alarms are cancelled.
        assertEquals(1, notifications.activeNotifications.size)
    }

    @Test
    fun bootSetsFutureRemindersAgainAndDropsPastOnes() {
        schedule(7, 0, 1000)
        schedule(7, 1, future)
        // Clears the alarms directly, as a reboot does, while the stored reminders remain.
        alarms.scheduledAlarms.forEach { dart.app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        // Two boots must give the same single alarm: the past reminder is dropped at the first
        // boot, and setting the future one again replaces its alarm instead of adding one.
        repeat(2) {
            dart.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(dart.app.packageName))
            dart.idle()
            assertEquals(listOf(future), alarms.scheduledAlarms.map { it.triggerAtMs })
        }
    }

    @Test
    fun requestAnswersFromTheDialog() {
        assertEquals(false, dart.call("android", "checkNotificationPermission"))
        assertEquals(true, dart.call("android", "canShowNotificationPrompt"))
        val denied = dart.send("android", "requestNotificationPermission")
        // The call stays unanswered while the dialog is open.
        assertFalse(denied.answered)
        answerDialog(granted = false)
        assertEquals(false, denied.value)
        val granted = dart.send("platform", "requestNotificationPermission")
        answerDialog(granted = true)
        assertEquals(true, granted.value)
        assertEquals(true, dart.call("platform", "checkNotificationPermission"))
        // Once the permission is granted, a request answers true at once, and no dialog is needed.
        assertEquals(true, dart.call("android", "requestNotificationPermission"))
    }

    @Test
    fun aWaitingRequestIsAnsweredFalseByTheNextOrByDestroy() {
        oldDeviceWithNotificationsOff("HUAWEI")
        val first = dart.send("android", "requestNotificationPermission")
        // The first request created the channel, after which no prompt can be shown (see the
        // Huawei polling test), so the channel is deleted to let the second request prompt again.
        notifications.deleteNotificationChannel("checklist_reminders")
        val second = dart.send("platform", "requestNotificationPermission")
        // The second request answers the waiting first one with false.
        assertEquals(true to false, first.answered to first.value)
        assertFalse(second.answered)
        dart.controller.pause().stop().destroy()
        // Destroying the activity answers the request that is still waiting with false.
        assertEquals(false, second.value)
    }

    @Test
    fun belowAndroid13OnlyAnEnabledDeviceOrHuaweiAndHonorCanSayYes() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        // Below Android 13 with notifications enabled, the request answers true without any
        // prompt.
        assertEquals(true, dart.call("android", "requestNotificationPermission"))
        assertEquals(true, dart.call("android", "checkNotificationPermission"))
        oldDeviceWithNotificationsOff("Pixel")
        // A Pixel whose notifications are off has no prompt to show, so the request answers false.
        assertEquals(false, dart.call("android", "canShowNotificationPrompt"))
        assertEquals(false, dart.call("android", "requestNotificationPermission"))
    }

    @Test
    fun huaweiWithoutTheChannelCreatesItAndAnswersFromPolling() {
        oldDeviceWithNotificationsOff("HUAWEI")
        assertEquals(true, dart.call("android", "canShowNotificationPrompt"))
        val answer = dart.send("android", "requestNotificationPermission")
        // The request created the channel, so no further prompt can be shown.
        assertEquals(false, dart.call("android", "canShowNotificationPrompt"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // After 500 ms with notifications still off, no answer has been given.
        assertFalse(answer.answered)
        shadowOf(notifications).setNotificationsEnabled(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Once notifications are switched on, the next poll within 500 ms answers true.
        assertEquals(true, answer.value)
    }

    @Test
    fun honorAnswersOnResumeOrFalseWhenPollingGivesUp() {
        oldDeviceWithNotificationsOff("HONOR")
        val resumed = dart.send("android", "requestNotificationPermission")
        shadowOf(notifications).setNotificationsEnabled(true)
        // Resuming the activity answers the waiting request from the current switch state.
        dart.controller.pause().resume()
        assertEquals(true, resumed.value)
        shadowOf(notifications).setNotificationsEnabled(false)
        notifications.deleteNotificationChannel("checklist_reminders")
        val timedOut = dart.send("android", "requestNotificationPermission")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9500))
        assertFalse(timedOut.answered)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Polling gives up between 9.5 and 10 seconds and then answers false.
        assertEquals(false, timedOut.value)
    }
}
