/*
 * Stand-in for HMS push's HmsInstanceId (the push server can't be had): a token is made once from a
 * random id and kept in the app's SharedPreferences under its app id and scope until it is deleted.
 */
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

public class HmsInstanceId {
    /** The status code of a call with a blank app id or scope. */
    public static final int ARGUMENTS_INVALID = 907135000;

    private final SharedPreferences tokens;

    private HmsInstanceId(Context context) {
        tokens = context.getSharedPreferences("hms_push_tokens", Context.MODE_PRIVATE);
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public synchronized String getToken(String appId, String scope) throws ApiException {
        String key = key(appId, scope);
        String token = tokens.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            tokens.edit().putString(key, token).commit();
        }
        return token;
    }

    public synchronized void deleteToken(String appId, String scope) throws ApiException {
        tokens.edit().remove(key(appId, scope)).commit();
    }

    private static String key(String appId, String scope) throws ApiException {
        if (appId == null || appId.trim().isEmpty() || scope == null || scope.trim().isEmpty()) {
            throw new ApiException(ARGUMENTS_INVALID, "app id and scope must not be blank");
        }
        return appId + "/" + scope;
    }
}
