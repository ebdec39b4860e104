/*
 * Picks one push vendor for the device and routes token requests to that vendor's adapter.
 * vendor() resolves once under a lock: it matches the lowercased Build.MANUFACTURER and
 * Build.BRAND against each adapter's brand list and checks availability, then falls back to the
 * first available adapter. The answer, including null for none, is cached in static fields for
 * later calls. getToken and deleteToken look up the adapter by that name and answer the callback
 * directly when there is none.
 */
package com.telnovik.checklist;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 统一推送入口。
 *
 * 对外只暴露 vendor / getToken / deleteToken / isPushSupported。
 *
 * 内部使用（Build.MANUFACTURER / Build.BRAND）作为 key 集合跟
 * 各 PushAdapter.getDeviceBrands() 做匹配决策，跟具体厂商解耦。
 */
public final class PushProvider {

    private static final String TAG = "PushProvider";

    public static final PushProvider INSTANCE = new PushProvider();

    /** 注册所有厂商适配器（按"优先级 / 命中时尝试顺序"排列）。 */
    private static final List<PushAdapter> ADAPTERS = CollectionsKt.listOf(new PushAdapter[]{
            HuaweiPushAdapter.INSTANCE,
            HonorPushAdapter.INSTANCE
    });

    /** 缓存的推送 vendor（一次解析，所有调用复用）；null = 不支持任何厂商推送。 */
    private volatile static String sCachedVendor = null;

    /** 标志 vendor 是否已经解析过。 */
    private volatile static boolean sResolved = false;

    private PushProvider() {}

    // -----------------------------------------------------------------
    // 对外 API
    // -----------------------------------------------------------------

    /**
     * 获取 vendor。优先查缓存；首次调用时同步解析并缓存。
     * 返回 null 表示该设备不支持任何厂商推送。
     */
    public String vendor(Context context) {
        // sResolved is volatile and written after sCachedVendor, so a thread that reads true also
        // sees the cached vendor without taking the lock.
        if (sResolved) {
            return sCachedVendor;
        }
        // 双重检查加锁，保证只解析一次
        synchronized (this) {
            if (!sResolved) {
                // sResolved is never reset, so this result, null included, is not recomputed later
                // in the process even if availability changes.
                sCachedVendor = resolve(context);
                sResolved = true;
                Log.i(TAG, "Resolved push vendor: " + (sCachedVendor != null ? sCachedVendor : "none"));
            }
            return sCachedVendor;
        }
    }

    /** 当前设备是否支持任何厂商推送。 */
    public boolean isPushSupported(Context context) {
        return vendor(context) != null;
    }

    /** 获取 token。内部自动路由到当前 vendor 的适配器。 */
    public void getToken(Context context, Function2<String, String, Unit> callback) {
        // A null vendor makes adapterOf return null, so unsupported devices get (null, "no
        // supported push vendor") without touching any SDK.
        PushAdapter adapter = adapterOf(vendor(context));
        if (adapter == null) {
            Log.w(TAG, "getToken skipped: no supported push vendor");
            callback.invoke(null, "no supported push vendor");
            return;
        }
        adapter.getToken(context, callback);
    }

    /** 删除 token。内部自动路由到当前 vendor 的适配器。 */
    public void deleteToken(Context context, Function1<Boolean, Unit> callback) {
        PushAdapter adapter = adapterOf(vendor(context));
        if (adapter == null) {
            Log.w(TAG, "deleteToken skipped: no supported push vendor");
            callback.invoke(Boolean.FALSE);
            return;
        }
        adapter.deleteToken(context, callback);
    }

    // -----------------------------------------------------------------
    // 内部实现
    // -----------------------------------------------------------------

    private PushAdapter adapterOf(String vendor) {
        if (vendor == null) return null;
        for (PushAdapter adapter : ADAPTERS) {
            // Matching is exact string equality; because resolve returns getVendor() of an
            // ADAPTERS entry, a cached name always leads back to that adapter.
            if (adapter.getVendor().equals(vendor)) return adapter;
        }
        return null;
    }

    /**
     * 当前设备两个用于品牌匹配的标识：MANUFACTURER + BRAND（去首尾空白并转小写）。
     */
    private Set<String> deviceKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for (String raw : CollectionsKt.listOf(new String[]{Build.MANUFACTURER, Build.BRAND})) {
            String key = raw == null ? null : trimWhitespace(raw).toLowerCase(Locale.ROOT);
            // Null or blank identifiers are dropped, and the set merges duplicates: MANUFACTURER
            // "HUAWEI" and BRAND "HUAWEI" give the single key {huawei}.
            if (key != null && !key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** 去掉首尾的空白字符（含 Unicode 空格字符）。 */
    private static String trimWhitespace(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && (Character.isWhitespace(s.charAt(start)) || Character.isSpaceChar(s.charAt(start)))) {
            start++;
        }
        while (end > start && (Character.isWhitespace(s.charAt(end - 1)) || Character.isSpaceChar(s.charAt(end - 1)))) {
            end--;
        }
        return s.substring(start, end);
    }

    /** 安全地调用 adapter.isAvailable，异常只打日志并视为不可用。 */
    private boolean isAvailable(PushAdapter adapter, Context context) {
        boolean ok = false;
        try {
            ok = adapter.isAvailable(context);
        } catch (Throwable t) {
            // Catching Throwable also covers Errors, so one failing check cannot abort resolve.
            Log.e(TAG, adapter.getVendor() + " availability check failed", t);
        }
        Log.d(TAG, "availability [" + adapter.getVendor() + "]: " + ok);
        return ok;
    }

    /**
     * 解析 vendor。
     *
     * 1) 设备品牌优先：遍历所有 adapter，若某个 adapter 的 getDeviceBrands()
     *    与当前设备的 deviceKeys 命中且该 adapter 可用，就返回它。
     * 2) 兜底：若没有按品牌选出 adapter，
     *    按 ADAPTERS 注册顺序调用 isAvailable，命中哪个就用哪个。
     */
    private String resolve(Context context) {
        Set<String> deviceKeys = deviceKeys();
        Log.i(TAG, "Device: manufacturer=" + Build.MANUFACTURER
                + ", brand=" + Build.BRAND
                + ", model=" + Build.MODEL
                + ", display=" + Build.DISPLAY
                + ", keys=" + deviceKeys);

        // Example: MANUFACTURER "HONOR" and BRAND "HONOR" give keys {honor}. Huawei's list has no
        // hit, so it is skipped. If Honor's list contains "honor" and Honor is available, "honor"
        // is returned here.
        for (PushAdapter adapter : ADAPTERS) {
            boolean brandMatched = false;
            for (String brand : adapter.getDeviceBrands()) {
                if (deviceKeys.contains(brand)) {
                    brandMatched = true;
                    break;
                }
            }
            if (!brandMatched) continue;
            if (isAvailable(adapter, context)) {
                Log.i(TAG, "Matched by device brand -> " + adapter.getVendor());
                return adapter.getVendor();
            }
        }

        // 按注册顺序兜底。
        for (PushAdapter adapter : ADAPTERS) {
            // Adapters that matched by brand but were unavailable are checked again here. With no
            // brand winner, the first available adapter in ADAPTERS order wins, Huawei before
            // Honor.
            if (isAvailable(adapter, context)) {
                Log.i(TAG, "Fallback by availability -> " + adapter.getVendor());
                return adapter.getVendor();
            }
        }

        return null;
    }
}
