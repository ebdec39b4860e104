package com.telnovik.checklist;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.util.List;

/**
 * 厂商推送适配器接口。
 *
 * 所有具体厂商（华为 / 荣耀）都实现本接口。
 */
public interface PushAdapter {

    /** 删除 token；最终必定通过 callback 返回结果。 */
    void deleteToken(Context context, Function1<Boolean, Unit> callback);

    /**
     * 该厂商对应的标准品牌名（小写）。
     * 用于设备品牌硬匹配，例如 ["huawei"]。
     */
    List<String> getDeviceBrands();

    /** 获取推送 token；最终必定通过 callback 返回结果。 */
    void getToken(Context context, Function2<String, String, Unit> callback);

    /** 厂商标识符。 */
    String getVendor();

    /** 当前设备是否真正可以使用该厂商推送。 */
    boolean isAvailable(Context context);
}
