/*
 * Stand-in for the Honor push SDK's message service: an Android Service whose token and message
 * callbacks the app overrides. Nothing binds to it.
 */
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HonorMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String pushToken) {}

    public void onMessageReceived(HonorPushDataMsg message) {}
}
