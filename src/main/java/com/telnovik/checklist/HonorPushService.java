/*
 * Receives Honor push service callbacks and only logs them. A new token is written to the log
 * shortened to its first characters and is not forwarded anywhere, and an incoming data message has
 * its type and data logged, with a null message logged as null values.
 */
package com.telnovik.checklist;

import android.util.Log;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

import kotlin.text.StringsKt;

public final class HonorPushService extends HonorMessageService {

    private static final String TAG = "HonorPushService";

    @Override
    public void onNewToken(String pushToken) {
        String masked = pushToken == null ? null : StringsKt.take(pushToken, 8);
        Log.i(TAG, "onNewToken: " + masked + "...");
    }

    @Override
    public void onMessageReceived(HonorPushDataMsg message) {
        Integer type = message == null ? null : message.getType();
        String data = message == null ? null : message.getData();
        Log.i(TAG, "onMessageReceived: type=" + type + ", data=" + data);
    }
}
