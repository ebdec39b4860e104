/*
 * Stand-in for the Honor push SDK's client (the push server can't be had): Honor push counts as
 * supported when Honor's push service package, com.hihonor.android.pushagent, is installed. After
 * init, a token is made once from a random id and kept in the app's SharedPreferences until it is
 * deleted.
 */
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public class HonorPushClient {
    public static final String PUSH_SERVICE_PACKAGE = "com.hihonor.android.pushagent";
    /** The error code of a call made before init. */
    public static final int ERROR_NOT_INITIALIZED = 8001001;

    private static final HonorPushClient INSTANCE = new HonorPushClient();
    private static final String TOKEN_KEY = "push_token";

    private SharedPreferences tokens;

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public boolean checkSupportHonorPush(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PUSH_SERVICE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public synchronized void init(Context context, boolean autoInit) {
        tokens = context.getApplicationContext().getSharedPreferences("honor_push_tokens", Context.MODE_PRIVATE);
    }

    public synchronized void getPushToken(HonorPushCallback<String> callback) {
        if (tokens == null) {
            callback.onFailure(ERROR_NOT_INITIALIZED, "init must come first");
            return;
        }
        String token = tokens.getString(TOKEN_KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            tokens.edit().putString(TOKEN_KEY, token).commit();
        }
        callback.onSuccess(token);
    }

    public synchronized void deletePushToken(HonorPushCallback<Void> callback) {
        if (tokens == null) {
            callback.onFailure(ERROR_NOT_INITIALIZED, "init must come first");
            return;
        }
        tokens.edit().remove(TOKEN_KEY).commit();
        callback.onSuccess(null);
    }
}
