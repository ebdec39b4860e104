/*
 * Fetches and deletes the HMS push token for the "huawei" vendor through the PushAdapter contract
 * used by PushProvider. Each operation checks HMS availability first and answers an unavailable
 * device at once. Otherwise the HmsInstanceId call runs on a new thread of its own, and
 * its result or caught exception becomes the callback's arguments.
 */
package com.telnovik.checklist;

import android.content.Context;
import android.util.Log;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import java.util.List;

/**
 * 华为推送适配器。
 *
 * token 的获取与删除在后台线程执行，异常只记录到日志并通过 callback 返回失败结果。
 */
public final class HuaweiPushAdapter implements PushAdapter {

    private static final String TAG = "HuaweiPushAdapter";

    public static final HuaweiPushAdapter INSTANCE = new HuaweiPushAdapter();

    private static final String VENDOR = "huawei";

    private static final String SCOPE = "HCM";

    private static final List<String> DEVICE_BRANDS = CollectionsKt.listOf(VENDOR);

    private HuaweiPushAdapter() {}

    @Override
    public String getVendor() {
        return VENDOR;
    }

    @Override
    public List<String> getDeviceBrands() {
        return DEVICE_BRANDS;
    }

    @Override
    public boolean isAvailable(Context context) {
        int code = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context);
        // Only result code 0 counts as available; any other code is logged with its value and
        // treated as unavailable.
        boolean ok = code == 0;
        Log.d(TAG, "HMS availability: " + ok + " (code=" + code + ")");
        return ok;
    }

    @Override
    public void getToken(Context context, Function2<String, String, Unit> callback) {
        if (!isAvailable(context)) {
            callback.invoke(null, "HMS unavailable");
            return;
        }
        ThreadsKt.thread(true, false, null, "hms-get-token", -1, () -> {
            String token = null;
            String error = null;
            try {
                String appId = BuildConfig.HUAWEI_APP_ID;
                // The same app id and "HCM" scope are passed here and in deleteToken, so both
                // calls use identical identifiers.
                token = HmsInstanceId.getInstance(context).getToken(appId, SCOPE);
                Log.i(TAG, "getToken success: " + (token != null ? StringsKt.take(token, 8) : null) + "...");
            } catch (ApiException e) {
                error = "ApiException " + e.getStatusCode() + ": " + e.getMessage();
                Log.e(TAG, "getToken failed: " + error);
            } catch (Exception e) {
                error = String.valueOf(e);
                Log.e(TAG, "getToken error", e);
            }
            // On success this passes (token, null) and after a caught exception (null, message).
            // If the SDK returns null without throwing, both arguments are null.
            callback.invoke(token, error);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void deleteToken(Context context, Function1<Boolean, Unit> callback) {
        if (!isAvailable(context)) {
            callback.invoke(Boolean.FALSE);
            return;
        }
        ThreadsKt.thread(true, false, null, "hms-delete-token", -1, () -> {
            // Becomes true only when deleteToken returns without throwing, so any caught exception
            // yields FALSE.
            boolean success = false;
            try {
                String appId = BuildConfig.HUAWEI_APP_ID;
                HmsInstanceId.getInstance(context).deleteToken(appId, SCOPE);
                Log.i(TAG, "deleteToken success");
                success = true;
            } catch (ApiException e) {
                Log.e(TAG, "deleteToken failed: code=" + e.getStatusCode() + ", msg=" + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "deleteToken error", e);
            }
            callback.invoke(success);
            return Unit.INSTANCE;
        });
    }
}
