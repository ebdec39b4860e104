/*
 * Fetches and deletes Honor push tokens through the PushAdapter contract, and PushProvider routes
 * to it when it picks the "honor" vendor. Both getToken and deleteToken first run isAvailable,
 * which asks the SDK whether the device supports Honor push and turns any throw into false.
 * getToken then runs the SDK's one-time init, tracked by sInitialized, before it requests the
 * token. Token outcomes reach the callback as (token, null) or (null, reason), and deletion
 * outcomes as TRUE or FALSE.
 */
package com.telnovik.checklist;

import android.content.Context;
import android.util.Log;

import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import java.util.List;

/**
 * 荣耀推送适配器。
 *
 * 注意：本适配器的所有 SDK API 调用都通过 try/catch(Throwable) 包裹，
 * 抛出的异常只会被当作"该厂商不可用"或失败结果记录到日志。
 */
public final class HonorPushAdapter implements PushAdapter {

    private static final String TAG = "HonorPushAdapter";

    public static final HonorPushAdapter INSTANCE = new HonorPushAdapter();

    private static final String VENDOR = "honor";

    /**
     * This list is compared against PushProvider's lowercased device keys with exact matching, so
     * its entries must be lowercase to ever match.
     */
    private static final List<String> DEVICE_BRANDS = CollectionsKt.listOf(VENDOR);

    /** init() 是否已经成功调用过，避免重复调用。 */
    private static volatile boolean sInitialized = false;

    private HonorPushAdapter() {}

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
        // Starts false, so a throwing SDK check leaves the device reported as unsupported.
        boolean supported = false;
        try {
            supported = HonorPushClient.getInstance().checkSupportHonorPush(context);
        } catch (Throwable t) {
            Log.e(TAG, "checkSupportHonorPush failed", t);
        }
        Log.d(TAG, "checkSupportHonorPush: " + supported);
        return supported;
    }

    @Override
    public void getToken(Context context, Function2<String, String, Unit> callback) {
        if (!isAvailable(context)) {
            callback.invoke(null, "Honor push unavailable");
            return;
        }

        // 仅首次调用 init；失败时直接回调错误，不再获取 token
        try {
            // The flag is set only after init returns normally, so a throwing init leaves it false
            // and the next getToken call tries init again.
            if (!sInitialized) {
                HonorPushClient.getInstance().init(context, false);
                sInitialized = true;
            }
        } catch (Throwable t) {
            Log.e(TAG, "init failed", t);
            callback.invoke(null, "init failed: " + t);
            return;
        }

        try {
            HonorPushClient.getInstance().getPushToken(new HonorPushCallback<String>() {
                @Override
                public void onFailure(int errorCode, String errorString) {
                    Log.e(TAG, "getPushToken failed: code=" + errorCode + ", msg=" + errorString);
                    callback.invoke(null, "onFailure " + errorCode + ": " + errorString);
                }

                @Override
                public void onSuccess(String token) {
                    // A null or empty token is reported as a failure, so callers never receive an
                    // empty string as a successful token.
                    if (token == null || token.isEmpty()) {
                        Log.e(TAG, "getPushToken onSuccess but token is empty");
                        callback.invoke(null, "empty token");
                        return;
                    }
                    Log.i(TAG, "getPushToken success: " + StringsKt.take(token, 8) + "...");
                    callback.invoke(token, null);
                }
            });
        } catch (Throwable t) {
            // Reached only when getPushToken itself throws; failures that the SDK passes to the
            // callback go through onFailure instead.
            Log.e(TAG, "getPushToken error", t);
            callback.invoke(null, String.valueOf(t));
        }
    }

    @Override
    public void deleteToken(Context context, Function1<Boolean, Unit> callback) {
        // Unsupported devices get FALSE without any SDK call, and init is never run on this path.
        if (!isAvailable(context)) {
            callback.invoke(Boolean.FALSE);
            return;
        }

        try {
            HonorPushClient.getInstance().deletePushToken(new HonorPushCallback<Void>() {
                @Override
                public void onFailure(int errorCode, String errorString) {
                    Log.e(TAG, "deletePushToken failed: code=" + errorCode + ", msg=" + errorString);
                    callback.invoke(Boolean.FALSE);
                }

                @Override
                public void onSuccess(Void unused) {
                    Log.i(TAG, "deletePushToken success");
                    callback.invoke(Boolean.TRUE);
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "deletePushToken error", t);
            callback.invoke(Boolean.FALSE);
        }
    }
}
