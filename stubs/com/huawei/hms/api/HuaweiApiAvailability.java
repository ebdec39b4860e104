/*
 * Stand-in for Huawei HMS Core's availability check (HMS is not served here): HMS counts as
 * available (0) when HMS Core's package, com.huawei.hwid, is installed on the device.
 */
package com.huawei.hms.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class HuaweiApiAvailability {
    public static final String HMS_CORE_PACKAGE = "com.huawei.hwid";
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(HMS_CORE_PACKAGE, 0);
            return SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }
}
