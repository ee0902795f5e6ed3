/*
 * Posts fall alarms and their acknowledgements to the edge HTTP API and broadcasts the outcome of
 * each request as a log Intent. Both send methods drop invalid input at once, then queue work on
 * one shared single-thread executor, so requests go out one at a time in submission order. Each
 * task builds a JSON body and adds a bearer header when a token is given. It then runs the call
 * synchronously, records status, response and error, and always ends with emitHttpLog, whether the
 * call succeeded, got an error status or threw.
 */
package com.norrano;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class EdgeFallAlarmClient {
    private static final String TAG = "EdgeFallAlarmClient";
    private static final String FALL_ALARM_PATH = "/api/mobile/fall-events";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * A timeout surfaces as an exception and is logged like any other failure.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();

    private EdgeFallAlarmClient() {
    }

    static void sendFallAlarmAsync(
            Context context,
            String eventId,
            long tagId,
            String ts,
            double magnitude,
            String baseUrl,
            String authHeader,
            String bearerToken
    ) {
        // A non-positive tag id or blank ts drops the alarm without a log broadcast.
        if (tagId <= 0 || ts == null || ts.trim().isEmpty()) {
            return;
        }
        // Only the application context enters the background task, not a possibly shorter-lived
        // caller context.
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            String endpoint = normalizeBaseUrl(baseUrl) + FALL_ALARM_PATH;
            long startedAt = System.currentTimeMillis();
            // Stays 0 when no response arrives, which emitHttpLog treats as no status.
            int statusCode = 0;
            String response = "";
            String error = "";
            try {
                JSONObject body = new JSONObject();
                // A null eventId is sent as an empty string; tagId is sent as a string.
                body.put("eventId", eventId == null ? "" : eventId);
                body.put("tagId", String.valueOf(tagId));
                body.put("ts", ts);
                body.put("magnitude", magnitude);
                body.put("deviceId", deviceId(appContext));
                body.put("source", "phone-fall");

                Request.Builder builder = new Request.Builder()
                        .url(endpoint)
                        .post(RequestBody.create(body.toString(), JSON));
                // An empty token after normalizing means the request goes out without any auth
                // header.
                String token = normalizeBearerToken(bearerToken);
                if (!token.isEmpty()) {
                    builder.header(normalizeHeader(authHeader), "Bearer " + token);
                }
                try (Response result = HTTP.newCall(builder.build()).execute()) {
                    statusCode = result.code();
                    // The body is read even for error statuses, so a 4xx or 5xx reply still
                    // reaches the log along with an error such as HTTP 503.
                    response = result.body() == null ? "" : result.body().string();
                    if (!result.isSuccessful()) {
                        error = "HTTP " + result.code();
                    }
                }
            } catch (Exception exception) {
                // A null exception message is replaced by a fixed text, so a thrown call never
                // logs an empty error.
                error = exception.getMessage() == null ? "invio fall alarm fallito" : exception.getMessage();
                Log.w(TAG, "Fall alarm send failed", exception);
            }
            // Duration covers body building as well as the network call.
            emitHttpLog(appContext, endpoint, statusCode, response, error, System.currentTimeMillis() - startedAt);
        });
    }

    static void sendFallAckAsync(
            Context context,
            String eventId,
            long tagId,
            String ts,
            String baseUrl,
            String authHeader,
            String bearerToken
    ) {
        // Unlike the alarm, the ack also requires a non-blank eventId, because it becomes part of
        // the URL path.
        if (eventId == null || eventId.trim().isEmpty() || tagId <= 0 || ts == null || ts.trim().isEmpty()) {
            return;
        }
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            // The event id is URL-encoded into the path, so an id of a b gives
            // .../fall-events/a+b/ack.
            String endpoint = normalizeBaseUrl(baseUrl) + FALL_ALARM_PATH + "/" + urlEncode(eventId) + "/ack";
            long startedAt = System.currentTimeMillis();
            int statusCode = 0;
            String response = "";
            String error = "";
            try {
                // The ack body has no eventId or magnitude; the event is identified by the path.
                JSONObject body = new JSONObject();
                body.put("tagId", String.valueOf(tagId));
                body.put("ts", ts);
                body.put("deviceId", deviceId(appContext));
                body.put("source", "phone-fall");

                Request.Builder builder = new Request.Builder()
                        .url(endpoint)
                        .post(RequestBody.create(body.toString(), JSON));
                String token = normalizeBearerToken(bearerToken);
                if (!token.isEmpty()) {
                    builder.header(normalizeHeader(authHeader), "Bearer " + token);
                }
                try (Response result = HTTP.newCall(builder.build()).execute()) {
                    statusCode = result.code();
                    response = result.body() == null ? "" : result.body().string();
                    if (!result.isSuccessful()) {
                        error = "HTTP " + result.code();
                    }
                }
            } catch (Exception exception) {
                error = exception.getMessage() == null ? "invio fall ack fallito" : exception.getMessage();
                Log.w(TAG, "Fall ack send failed", exception);
            }
            emitHttpLog(appContext, endpoint, statusCode, response, error, System.currentTimeMillis() - startedAt);
        });
    }

    /**
     * setPackage limits delivery to receivers in this app. The status extra is left out when
     * statusCode is 0, and both texts are truncated.
     */
    private static void emitHttpLog(Context context, String endpoint, int statusCode, String responseBody, String error, long durationMs) {
        Intent intent = new Intent("com.norrano.action.HTTP_LOG");
        intent.setPackage(context.getPackageName());
        intent.putExtra("category", "EDGE");
        intent.putExtra("timestamp", isoTimestamp(System.currentTimeMillis()));
        intent.putExtra("method", "POST");
        intent.putExtra("url", endpoint);
        if (statusCode > 0) {
            intent.putExtra("statusCode", statusCode);
        }
        intent.putExtra("responseBody", truncate(responseBody));
        intent.putExtra("error", truncate(error));
        intent.putExtra("durationMs", durationMs);
        context.sendBroadcast(intent);
    }

    /**
     * Blank or null falls back to EdgeMobileConfig.BASE_URL; all trailing slashes are removed so
     * the path joins cleanly, and base/api// becomes base/api.
     */
    private static String normalizeBaseUrl(String baseUrl) {
        String value = baseUrl == null || baseUrl.trim().isEmpty()
                ? EdgeMobileConfig.BASE_URL
                : baseUrl.trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Defaults the header name to Authorization.
     */
    private static String normalizeHeader(String authHeader) {
        return authHeader == null || authHeader.trim().isEmpty() ? "Authorization" : authHeader.trim();
    }

    /**
     * Strips a case-insensitive bearer prefix so the word is not doubled: " Bearer abc " becomes
     * abc, and null becomes empty.
     */
    private static String normalizeBearerToken(String bearerToken) {
        if (bearerToken == null) {
            return "";
        }
        String value = bearerToken.trim();
        return value.toLowerCase(Locale.US).startsWith("bearer ")
                ? value.substring(7).trim()
                : value;
    }

    private static String deviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Falls back to android-unknown when no ANDROID_ID is available.
        return androidId == null || androidId.trim().isEmpty() ? "android-unknown" : "android-" + androidId;
    }

    private static String urlEncode(String value) {
        try {
            // On an encoding failure the raw value is used.
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ignored) {
            return value;
        }
    }

    private static String truncate(String value) {
        if (value == null) return "";
        // Keeps at most 1200 characters and marks a cut with three dots.
        return value.length() > 1200 ? value.substring(0, 1200) + "..." : value;
    }

    private static String isoTimestamp(long timestampMillis) {
        // Creates a new formatter per call because SimpleDateFormat is not thread-safe; times are
        // in UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timestampMillis));
    }
}
