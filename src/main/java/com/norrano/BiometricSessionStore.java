/*
 * Keeps one biometric sign-in record, made of username, token and device tag id, as a single JSON
 * string under one key in private SharedPreferences. save writes it with apply(), which updates
 * memory at once and disk later; load parses it back or returns null; hasSession only checks that
 * the key exists; clear removes it. The application context is used, so any Context reaches the
 * same file.
 */
package com.norrano;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

final class BiometricSessionStore {
    private static final String PREFS = "infotel_biometric";
    private static final String KEY_SESSION = "session_json";

    private BiometricSessionStore() {
    }

    static boolean hasSession(Context context) {
        return prefs(context).contains(KEY_SESSION);
    }

    static void save(Context context, String username, String token, String deviceTagId) throws JSONException {
        JSONObject session = new JSONObject();
        session.put("username", username);
        session.put("token", token);
        session.put("deviceTagId", deviceTagId);
        prefs(context).edit().putString(KEY_SESSION, session.toString()).apply();
    }

    /**
     * Null when nothing is saved.
     */
    static JSONObject load(Context context) throws JSONException {
        String text = prefs(context).getString(KEY_SESSION, null);
        return text == null ? null : new JSONObject(text);
    }

    static void clear(Context context) {
        prefs(context).edit().remove(KEY_SESSION).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
