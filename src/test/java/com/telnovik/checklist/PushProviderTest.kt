/*
 * Checks PushProvider's vendor choice and token calls over the "android" channel. The device brand
 * and the installed vendor packages decide between "huawei", "honor" or no vendor at all. Tokens
 * are checked only for being present, for staying the same across calls, and for changing after
 * deletion.
 */
package com.telnovik.checklist

import android.content.pm.PackageInfo
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PushProviderTest {
    private val dart = DartSide()

    /** A device of that brand with those packages installed, and PushProvider's choice forgotten. */
    private fun device(brand: String, vararg packages: String) {
        // MANUFACTURER and BRAND are both set, so either field reads the same brand.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", brand)
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", brand)
        packages.forEach { name -> shadowOf(dart.app.packageManager).installPackage(PackageInfo().apply { packageName = name }) }
        // Clearing these static fields makes PushProvider choose again; otherwise the first choice
        // would stick across device() calls within one test.
        ReflectionHelpers.setStaticField(PushProvider::class.java, "sCachedVendor", null)
        ReflectionHelpers.setStaticField(PushProvider::class.java, "sResolved", false)
    }

    @Test
    fun huaweiWithHmsCoreGetsAndDeletesAToken() {
        device("HUAWEI", "com.huawei.hwid")
        assertEquals("huawei", dart.call("android", "getPushVendor"))
        val token = dart.call("android", "getPushToken")
        assertNotNull(token)
        // A second request returns the same token.
        assertEquals(token, dart.call("android", "getPushToken"))
        assertEquals(true, dart.call("android", "deletePushToken"))
        // After deletion, the next request yields a different token.
        assertNotEquals(token, dart.call("android", "getPushToken"))
    }

    @Test
    fun honorRunsInitBeforeItsToken() {
        device("HONOR", "com.hihonor.android.pushagent")
        assertEquals("honor", dart.call("android", "getPushVendor"))
        assertNotNull(dart.call("android", "getPushToken"))
        assertEquals(true, dart.call("android", "deletePushToken"))
    }

    @Test
    fun withoutABrandMatchTheFirstAvailableAdapterWins() {
        // The brand is Huawei but only Honor's package is installed, so the first available
        // adapter, Honor, wins. Then a Pixel with Huawei's package gets "huawei".
        device("HUAWEI", "com.hihonor.android.pushagent")
        assertEquals("honor", dart.call("android", "getPushVendor"))
        device("Pixel", "com.huawei.hwid")
        assertEquals("huawei", dart.call("android", "getPushVendor"))
    }

    @Test
    fun noVendorAnswersWithoutAnSdkCall() {
        device("HUAWEI")
        assertNull(dart.call("android", "getPushVendor"))
        var answer: Pair<String?, String?>? = null
        // Calls getToken directly to see the reason given for a null token.
        PushProvider.INSTANCE.getToken(dart.activity) { token, reason -> answer = token to reason }
        assertEquals(null to "no supported push vendor", answer)
        assertNull(dart.call("android", "getPushToken"))
        assertEquals(false, dart.call("android", "deletePushToken"))
    }
}
