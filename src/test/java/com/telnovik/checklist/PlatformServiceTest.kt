/*
 * Calls the "platform" channel through DartSide on a Robolectric MainActivity and checks each
 * answer against shadowed system state. The tests cover storage, app info, database file size,
 * network, battery, cache clearing, backup export, listing and import, vibration, a toast on the
 * "android" channel, and the answer to an unknown method. JUnit makes a new instance for each
 * test, so every test starts with a freshly set-up activity.
 */
package com.telnovik.checklist

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Environment
import android.os.Vibrator
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlatformServiceTest {
    private val dart = DartSide()

    private fun platform(method: String, arguments: Map<String, Any?>? = null) = dart.call("platform", method, arguments)

    /**
     * getBackupFiles answers with a JSON array as a string; this turns it into a list of its
     * objects.
     */
    private fun backups() = JSONArray(platform("getBackupFiles") as String).let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

    @Test
    fun storageInfoReadsTheDataPartitionAndTheBackupFolder() {
        // Registers 1000 blocks, 400 free and 250 available. With the 4096-byte block size
        // asserted below, totalBytes is 1000 × 4096 and freeBytes is 250 × 4096, because the
        // service reads available bytes, not free ones.
        ShadowStatFs.registerStats(dart.activity.filesDir, 1000, 400, 250)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val info = platform("getStorageInfo") as Map<*, *>
        assertEquals(1000L * 4096, info["totalBytes"])
        assertEquals(250L * 4096, info["freeBytes"])
        assertEquals(true, info["externalStorageMounted"])
        assertEquals(FileUtils.getBackupDirectory(dart.activity)!!.absolutePath, info["backupDirectory"])
    }

    @Test
    fun appInfoComesFromThePackageManager() {
        // versionCode arrives as a Long, because the service reads it through getLongVersionCode.
        assertEquals(mapOf("packageName" to "com.telnovik.checklist", "versionName" to "1.0.2", "versionCode" to 3L), platform("getAppInfo"))
    }

    @Test
    fun databaseSizeIsTheFileLengthOrZero() {
        // No database file exists yet, so its length reads as 0.
        assertEquals(0L, platform("getDatabaseSize"))
        // The parent folder is created first, since the database folder may not exist yet.
        File(FileUtils.getDatabasePath(dart.activity)).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(1234))
        assertEquals(1234L, platform("getDatabaseSize"))
    }

    @Test
    fun networkInfoNamesTheActiveTransport() {
        val connectivity = dart.activity.getSystemService(ConnectivityManager::class.java)
        // The active network gets only the cellular transport plus internet, so the type is
        // "mobile" and the network counts as connected.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        assertEquals(mapOf("isConnected" to true, "type" to "mobile"), platform("getNetworkInfo"))
    }

    @Test
    fun batteryInfoReadsLevelAndCharging() {
        shadowOf(dart.activity.getSystemService(BatteryManager::class.java)).apply { setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42); setIsCharging(true) }
        assertEquals(mapOf("level" to 42, "isCharging" to true), platform("getBatteryInfo"))
    }

    @Test
    fun clearCacheEmptiesNestedFoldersAndKeepsTheCacheFolder() {
        File(dart.activity.cacheDir, "images/small").mkdirs()
        File(dart.activity.cacheDir, "a.tmp").writeBytes(ByteArray(100))
        File(dart.activity.cacheDir, "images/small/b.tmp").writeBytes(ByteArray(50))
        // The size counts nested files too: 100 + 50 = 150 bytes.
        assertEquals(150L, platform("getCacheSize"))
        assertEquals(true, platform("clearCache"))
        assertEquals(0L, platform("getCacheSize"))
        // Clearing removes the cache folder's contents but keeps the folder itself.
        assertTrue(dart.activity.cacheDir.isDirectory)
        assertEquals(0, dart.activity.cacheDir.list()!!.size)
    }

    @Test
    fun exportedBackupsAreListedAndImportBack() {
        assertEquals(true, platform("exportData", mapOf("fileName" to "weekly", "content" to "{\"items\":[1]}")))
        assertEquals(true, platform("exportData", mapOf("fileName" to "daily", "content" to "{}")))
        val listed = backups().associateBy { it.getString("name") }
        // Listed names come without the ".json" extension, as the next test also shows with
        // "notes.json".
        assertEquals(setOf("weekly", "daily"), listed.keys)
        val weekly = listed.getValue("weekly")
        // 13 is the byte length of the exported content {"items":[1]}.
        assertEquals(13L, weekly.getLong("size"))
        assertEquals("{\"items\":[1]}", platform("importData", mapOf("filePath" to weekly.getString("path"))))
    }

    @Test
    fun backupListKeepsOnlyRegularJsonFiles() {
        val folder = FileUtils.getBackupDirectory(dart.activity)!!
        File(folder, "notes.json").writeText("[]")
        File(folder, "notes.txt").writeText("[]")
        // A folder named like a JSON file and a .txt file are both left out of the list.
        File(folder, "old.json").mkdir()
        assertEquals(listOf("notes"), backups().map { it.getString("name") })
    }

    @Test
    fun importOfAMissingPathAnswersNull() {
        assertNull(platform("importData", mapOf("filePath" to File(dart.activity.filesDir, "gone.json").path)))
        // A path to a missing file and no argument at all both answer null.
        assertNull(platform("importData"))
    }

    @Test
    fun vibrateRunsTheVibratorForTheDuration() {
        assertEquals(true, platform("vibrate", mapOf("duration" to 300)))
        val vibrator = shadowOf(dart.activity.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        assertEquals(300L, vibrator.milliseconds)
    }

    @Test
    fun showToastShowsItsText() {
        assertEquals(true, dart.call("android", "showToast", mapOf("message" to "Saved")))
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        // An unknown method gets notImplemented, which DartSide records as NOT_IMPLEMENTED.
        assertEquals(DartSide.NOT_IMPLEMENTED, platform("formatDisk"))
    }
}
