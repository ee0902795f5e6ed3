package com.norrano;

import android.content.Context;
import android.content.SharedPreferences;

final class IdentitySessionStore {
    private static final String PREFS = "infotel_identity";
    private static final String KEY_SESSION = "session_json";

    private IdentitySessionStore() {
    }

    /**
     * Same rule as the deviceId sent to the edge, so identity and telemetry name the phone alike.
     */
    static String deviceId(Context context) {
        return EdgeGpsWebSocketClient.deviceId(context);
    }

    static void save(Context context, String sessionJson) {
        prefs(context).edit().putString(KEY_SESSION, sessionJson).apply();
    }

    /**
     * Null when no session is saved.
     */
    static String load(Context context) {
        return prefs(context).getString(KEY_SESSION, null);
    }

    static void clear(Context context) {
        prefs(context).edit().remove(KEY_SESSION).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
