/*
 * Streams a phone's GPS telemetry, BLE positions and fall events to a server over one shared
 * WebSocket, and turns incoming ALARM frames aimed at this phone's tag into listener calls. Each
 * public entry point builds a JSON frame or stores one, then hands work to a single-thread
 * executor. On that executor, configure records the context, store, callback, base URL and token,
 * and a flush method sends what is waiting. All connection state is static and guarded by LOCK.
 * Sending needs a socket that has finished the auth_required, auth and auth_ack exchange; until
 * then a flush opens the connection and returns, and the auth_ack handler flushes all three
 * queues.
 */
package com.norrano;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

final class EdgeGpsWebSocketClient {
    /**
     * Receives a delivery report: whether the step succeeded, the store's pending count, the time
     * of the last send in ISO UTC form or an empty string, and an error message or an empty
     * string.
     */
    interface TelemetryCallback {
        void onTelemetryState(boolean ok, int pendingCount, String lastSentAt, String error);
    }

    /**
     * Gets the alarm kind in upper case, or "ALARM" when the frame has no kind.
     */
    interface AlarmListener {
        void onAlarm(String mode);
    }

    private static final String TAG = "EdgeGpsWsClient";
    private static final String WS_PATH = "/ws/pos-relay";
    /**
     * With one worker thread, entry-point work, configure calls and flushes run one at a time in
     * submission order, including flushes posted from socket callbacks.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * A read timeout of zero turns off OkHttp's read timeout so an idle socket stays open. The
     * 20-second ping lets OkHttp keep the link alive and notice a dead peer through onFailure.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build();
    /**
     * Guards every mutable static below. Socket sends and callback calls happen outside it on
     * values copied while it was held.
     */
    private static final Object LOCK = new Object();

    private static Context appContext;
    private static TelemetryQueueStore store;
    private static TelemetryCallback callback;
    private static String serverBaseUrl = "https://telemetry.staging.example";
    private static String authToken = "";

    /**
     * Points to the socket from the moment connectLocked creates it, before it opens. That is why
     * flushes check authenticated as well as null.
     */
    private static WebSocket webSocket;
    /**
     * True only between connectLocked and onOpen, or until a close or failure. It stops a second
     * connection from being started while the first handshake is in flight.
     */
    private static boolean connecting;
    private static boolean authenticated;

    /**
     * Fall frames build up in memory in arrival order and are removed only after a successful
     * send, so none is dropped while the socket is down.
     */
    private static final List<String> pendingFallFrames = new ArrayList<>();
    /**
     * Holds at most one frame, because each new BLE position replaces the one still waiting.
     */
    private static final List<String> pendingBleFrames = new ArrayList<>();
    /**
     * Compared as a decimal string against the tag ids found in incoming alarms.
     */
    private static long selfTagId;
    private static AlarmListener alarmListener;

    private EdgeGpsWebSocketClient() {}

    /**
     * Until this is called, alarmListener is null and every incoming alarm is ignored.
     */
    static void setAlarmContext(long tagId, AlarmListener listener) {
        synchronized (LOCK) {
            selfTagId = tagId;
            alarmListener = listener;
        }
    }

    static void enqueueTelemetryAsync(
        Context context,
        long tagId,
        int channel,
        String frequency,
        boolean advertising,
        Location location,
        String baseUrl,
        String apiKey,
        String token,
        TelemetryCallback callback
    ) {
        // Returns without calling the callback, so a missing fix or a tag id of zero or below is
        // dropped silently.
        if (location == null || tagId <= 0L) return;
        Context applicationContext = context.getApplicationContext();
        // The payload is written to the store before any network work. A GPS fix therefore
        // outlives a closed socket and is sent by a later flush.
        EXECUTOR.execute(() -> {
            TelemetryQueueStore queueStore = new TelemetryQueueStore(applicationContext);
            try {
                String eventId = UUID.randomUUID().toString();
                queueStore.enqueue(
                    eventId,
                    createTelemetryPayload(
                        applicationContext,
                        eventId,
                        tagId,
                        channel,
                        frequency,
                        advertising,
                        location
                    ).toString()
                );
            } catch (Exception error) {
                // When storing fails, the callback reports the failure and the lambda returns, so
                // configure and the flush are skipped for this fix.
                Log.w(TAG, "Telemetry enqueue failed", error);
                callback.onTelemetryState(
                    false,
                    queueStore.countPending(),
                    "",
                    error.getMessage() == null ? "enqueue failed" : error.getMessage()
                );
                return;
            }
            // configure runs only after a successful enqueue. A changed URL or token therefore
            // closes the old socket before flushPending tries to reconnect.
            configure(applicationContext, queueStore, baseUrl, token, callback);
            flushPending();
        });
    }

    /**
     * Used to push stored GPS items with no new fix, for example after a new URL or token. It
     * calls the same configure and flush as enqueueTelemetryAsync.
     */
    static void flushQueueAsync(
        Context context,
        String baseUrl,
        String apiKey,
        String token,
        TelemetryCallback callback
    ) {
        Context applicationContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            TelemetryQueueStore queueStore = new TelemetryQueueStore(applicationContext);
            configure(applicationContext, queueStore, baseUrl, token, callback);
            flushPending();
        });
    }

    static void sendBlePositionAsync(
        Context context,
        long tagId,
        int channel,
        String frequency,
        boolean advertising,
        double xMeters,
        double yMeters,
        double zMeters,
        int mapId,
        String baseUrl,
        String apiKey,
        String token,
        TelemetryCallback callback
    ) {
        // Unlike GPS, a BLE position is never persisted. If the socket is down, only the newest
        // frame waits in pendingBleFrames.
        if (tagId <= 0L) return;
        Context applicationContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            TelemetryQueueStore queueStore = new TelemetryQueueStore(applicationContext);
            try {
                JSONObject frame = new JSONObject();
                frame.put("type", "PHONE_BLE");
                String eventId = UUID.randomUUID().toString();
                frame.put(
                    "payload",
                    createBlePayload(
                        applicationContext,
                        eventId,
                        tagId,
                        channel,
                        frequency,
                        advertising,
                        xMeters,
                        yMeters,
                        zMeters,
                        mapId
                    )
                );
                synchronized (LOCK) {
                    // Clearing first keeps the list at one frame. The newest position replaces an
                    // unsent older one instead of queueing behind it.
                    pendingBleFrames.clear();
                    pendingBleFrames.add(frame.toString());
                }
            } catch (Exception error) {
                Log.w(TAG, "BLE WS payload failed", error);
                callback.onTelemetryState(
                    false,
                    queueStore.countPending(),
                    "",
                    error.getMessage() == null ? "BLE payload failed" : error.getMessage()
                );
                return;
            }
            configure(applicationContext, queueStore, baseUrl, token, callback);
            flushBlePending();
        });
    }

    /**
     * No tag id is checked here. The fall payload names only the device, and a null location just
     * leaves out the gps block.
     */
    static void sendFallAsync(
        Context context,
        String eventId,
        String timestamp,
        double impactAcceleration,
        Location location,
        String baseUrl,
        String apiKey,
        String token,
        TelemetryCallback callback
    ) {
        Context applicationContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            TelemetryQueueStore queueStore = new TelemetryQueueStore(applicationContext);
            try {
                JSONObject frame = new JSONObject();
                frame.put("type", "PHONE_FALL");
                frame.put(
                    "payload",
                    createFallPayload(
                        applicationContext,
                        eventId,
                        timestamp,
                        impactAcceleration,
                        location
                    )
                );
                synchronized (LOCK) {
                    // Fall frames are appended, never replaced, so each fall is sent once the
                    // socket is authenticated.
                    pendingFallFrames.add(frame.toString());
                }
            } catch (Exception error) {
                Log.w(TAG, "Fall WS payload failed", error);
                callback.onTelemetryState(
                    false,
                    queueStore.countPending(),
                    "",
                    error.getMessage() == null ? "fall payload failed" : error.getMessage()
                );
                return;
            }
            configure(applicationContext, queueStore, baseUrl, token, callback);
            flushFallPending();
        });
    }

    /**
     * Runs on the executor, so work queued earlier still runs first. Setting webSocket to null
     * before the close means the later onClosed callback no longer sees this socket as current and
     * leaves the state alone.
     */
    static void disconnect() {
        EXECUTOR.execute(() -> {
            synchronized (LOCK) {
                authenticated = false;
                connecting = false;
                if (webSocket != null) {
                    // 1000 is the WebSocket normal-closure code.
                    webSocket.close(1000, "gps stopped");
                    webSocket = null;
                }
            }
        });
    }

    /**
     * Called on the executor before every flush. The context, store and callback are replaced each
     * time, while the socket is reset only when the normalized URL or token differs.
     */
    private static void configure(
        Context context,
        TelemetryQueueStore queueStore,
        String baseUrl,
        String token,
        TelemetryCallback telemetryCallback
    ) {
        synchronized (LOCK) {
            appContext = context;
            store = queueStore;
            callback = telemetryCallback;
            String normalizedBaseUrl = normalizeBaseUrl(baseUrl);
            String normalizedToken = normalizeBearerToken(token);
            // Comparing normalized values means a trailing slash or a "Bearer " prefix alone does
            // not count as a change and does not force a reconnect.
            boolean changed = !normalizedBaseUrl.equals(serverBaseUrl)
                || !normalizedToken.equals(authToken);
            serverBaseUrl = normalizedBaseUrl;
            authToken = normalizedToken;
            // Resetting all three flags lets the next connectLocked open a fresh socket to the new
            // URL, and the new token is sent when the server asks for auth.
            if (changed && webSocket != null) {
                webSocket.close(1000, "gps config changed");
                webSocket = null;
                connecting = false;
                authenticated = false;
            }
        }
    }

    /**
     * Sends stored GPS items as PHONE_GPS frames on the current authenticated socket. Values are
     * copied under LOCK so sending and store access happen without holding it.
     */
    private static void flushPending() {
        Context context;
        TelemetryQueueStore queueStore;
        TelemetryCallback telemetryCallback;
        WebSocket ws;
        synchronized (LOCK) {
            context = appContext;
            queueStore = store;
            telemetryCallback = callback;
            ws = webSocket;
            // When there is no usable socket, it starts a connection if none is in flight and
            // reports a not-ok state with the pending count. The items stay stored until the
            // auth_ack handler calls this method again.
            if (ws == null || !authenticated) {
                connectLocked();
                if (telemetryCallback != null && queueStore != null) {
                    telemetryCallback.onTelemetryState(
                        false,
                        queueStore.countPending(),
                        "",
                        "WS in connessione"
                    );
                }
                return;
            }
        }

        // These can still be null if a socket callback reaches here before configure has ever run.
        if (context == null || queueStore == null || telemetryCallback == null) return;

        String lastSentAt = "";
        String lastError = "";
        boolean ok = true;
        // At most 20 items per call are taken. Remaining items wait for the next enqueue, flush
        // request or successful auth.
        List<TelemetryQueueStore.QueuedTelemetry> batch = queueStore.oldestPending(20);
        for (TelemetryQueueStore.QueuedTelemetry item : batch) {
            try {
                JSONObject frame = new JSONObject();
                frame.put("type", "PHONE_GPS");
                frame.put("payload", new JSONObject(item.payload));
                // OkHttp's send only queues the text. A true result means it was accepted for
                // sending, not delivered, which is why the log body says "queued".
                boolean sent = ws.send(frame.toString());
                emitWsLog(
                    context,
                    websocketUrl(serverBaseUrl),
                    sent ? 101 : 0,
                    sent ? "queued" : "",
                    sent ? "" : "WS send failed",
                    0
                );
                // Success marks the item sent and records when. The first failure marks that item
                // failed and stops the batch, so later items keep their order and are not tried on
                // a socket that already refused one.
                if (sent) {
                    queueStore.markSent(item.id);
                    lastSentAt = isoTimestamp(System.currentTimeMillis());
                } else {
                    ok = false;
                    lastError = "WS send failed";
                    queueStore.markFailed(item.id, lastError);
                    break;
                }
            } catch (Exception error) {
                ok = false;
                lastError = error.getMessage() == null ? "WS send failed" : error.getMessage();
                emitWsLog(context, websocketUrl(serverBaseUrl), 0, "", lastError, 0);
                queueStore.markFailed(item.id, lastError);
                break;
            }
        }
        // Always reports once per batch. lastSentAt stays empty when nothing was sent, and ok
        // stays true when the batch was empty.
        telemetryCallback.onTelemetryState(
            ok,
            queueStore.countPending(),
            lastSentAt,
            lastError
        );
    }

    /**
     * Drains pendingFallFrames one frame at a time on the socket captured under LOCK, reporting
     * each success separately. It stops at the first refused send and leaves that frame at the
     * head for the next flush.
     */
    private static void flushFallPending() {
        Context context;
        TelemetryCallback telemetryCallback;
        WebSocket ws;
        synchronized (LOCK) {
            context = appContext;
            telemetryCallback = callback;
            ws = webSocket;
            if (ws == null || !authenticated) {
                connectLocked();
                if (telemetryCallback != null) {
                    telemetryCallback.onTelemetryState(
                        false,
                        store == null ? 0 : store.countPending(),
                        "",
                        "WS in connessione"
                    );
                }
                return;
            }
        }
        if (context == null || telemetryCallback == null) return;

        while (true) {
            String frame;
            synchronized (LOCK) {
                if (pendingFallFrames.isEmpty()) return;
                // The head is only looked at, not removed, so a refused send leaves it in place.
                frame = pendingFallFrames.get(0);
            }
            boolean sent = ws.send(frame);
            emitWsLog(
                context,
                websocketUrl(serverBaseUrl),
                sent ? 101 : 0,
                sent ? "PHONE_FALL queued" : "",
                sent ? "" : "PHONE_FALL send failed",
                0
            );
            if (!sent) {
                telemetryCallback.onTelemetryState(
                    false,
                    store == null ? 0 : store.countPending(),
                    "",
                    "PHONE_FALL send failed"
                );
                return;
            }
            synchronized (LOCK) {
                // The head is removed only if it is still the frame just sent. If the list changed
                // in the meantime, a different frame is not dropped by mistake.
                if (!pendingFallFrames.isEmpty() && pendingFallFrames.get(0).equals(frame)) {
                    pendingFallFrames.remove(0);
                }
            }
            telemetryCallback.onTelemetryState(
                true,
                store == null ? 0 : store.countPending(),
                isoTimestamp(System.currentTimeMillis()),
                ""
            );
        }
    }

    /**
     * Same peek, send and remove loop as flushFallPending. Here the list holds at most the latest
     * BLE frame, so a call usually sends one frame or none.
     */
    private static void flushBlePending() {
        Context context;
        TelemetryCallback telemetryCallback;
        WebSocket ws;
        synchronized (LOCK) {
            context = appContext;
            telemetryCallback = callback;
            ws = webSocket;
            if (ws == null || !authenticated) {
                connectLocked();
                if (telemetryCallback != null) {
                    telemetryCallback.onTelemetryState(
                        false,
                        store == null ? 0 : store.countPending(),
                        "",
                        "WS in connessione"
                    );
                }
                return;
            }
        }
        if (context == null || telemetryCallback == null) return;

        while (true) {
            String frame;
            synchronized (LOCK) {
                if (pendingBleFrames.isEmpty()) return;
                frame = pendingBleFrames.get(0);
            }
            boolean sent = ws.send(frame);
            emitWsLog(
                context,
                websocketUrl(serverBaseUrl),
                sent ? 101 : 0,
                sent ? "PHONE_BLE queued" : "",
                sent ? "" : "PHONE_BLE send failed",
                0
            );
            if (!sent) {
                telemetryCallback.onTelemetryState(
                    false,
                    store == null ? 0 : store.countPending(),
                    "",
                    "PHONE_BLE send failed"
                );
                return;
            }
            synchronized (LOCK) {
                // sendBlePositionAsync clears and refills this list, so the equality check keeps a
                // newer position from being removed in place of the one just sent.
                if (!pendingBleFrames.isEmpty() && pendingBleFrames.get(0).equals(frame)) {
                    pendingBleFrames.remove(0);
                }
            }
            telemetryCallback.onTelemetryState(
                true,
                store == null ? 0 : store.countPending(),
                isoTimestamp(System.currentTimeMillis()),
                ""
            );
        }
    }

    /**
     * Every caller holds LOCK. The early return makes repeated flushes while disconnected start at
     * most one connection.
     */
    private static void connectLocked() {
        if (webSocket != null || connecting) return;
        connecting = true;
        // A new socket always starts unauthenticated. Flushes keep waiting until an auth_ack with
        // authenticated true arrives for this exact socket.
        authenticated = false;
        Request request = new Request.Builder()
            .url(websocketUrl(serverBaseUrl))
            .build();
        // The listener's methods run on OkHttp's threads, not on EXECUTOR. They only change state
        // under LOCK, and they post flushes back to the executor.
        webSocket = HTTP.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                synchronized (LOCK) {
                    // Opening does not allow sending. authenticated stays false until the auth
                    // exchange below succeeds.
                    connecting = false;
                }
                emitCurrentLog(101, "WS aperto", "", 0);
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                try {
                    JSONObject parsed = new JSONObject(text);
                    String type = parsed.optString("type", "");
                    // Replies with the token as stored by configure, already stripped of any
                    // "Bearer " prefix.
                    if ("auth_required".equals(type)) {
                        JSONObject auth = new JSONObject();
                        auth.put("type", "auth");
                        auth.put("jwt", authToken);
                        socket.send(auth.toString());
                        return;
                    }
                    if ("auth_ack".equals(type)) {
                        boolean ok = parsed.optBoolean("authenticated", false);
                        synchronized (LOCK) {
                            // An ack on a socket that configure already replaced leaves the
                            // successor's state alone. On a rejected auth the socket reference is
                            // dropped, so the next flush opens a new connection.
                            if (webSocket == socket) {
                                authenticated = ok;
                                if (!ok) webSocket = null;
                            }
                        }
                        emitCurrentLog(
                            ok ? 101 : 403,
                            ok ? "WS auth ok" : "WS auth rifiutata",
                            ok ? "" : "auth_ack false",
                            0
                        );
                        // Flushing GPS, fall and BLE in one executor task sends everything that
                        // built up during the handshake, after any work already queued.
                        if (ok) {
                            EXECUTOR.execute(() -> {
                                flushPending();
                                flushFallPending();
                                flushBlePending();
                            });
                        } else {
                            // 4003 is in the application range of close codes. Since webSocket was
                            // already set to null above, the later onClosed callback leaves the
                            // state alone and the next flush reconnects.
                            socket.close(4003, "auth rejected");
                            notifyState(false, "WS auth rifiutata");
                        }
                        return;
                    }
                    if ("ALARM".equals(type)) {
                        handleIncomingAlarm(parsed);
                        return;
                    }
                    if ("PHONE_FALL_ACK".equals(type)) {
                        // A missing ok field counts as success. The full raw message is logged as
                        // the response body.
                        boolean ok = parsed.optBoolean("ok", true);
                        String error = parsed.optString("error", "");
                        emitCurrentLog(
                            ok ? 101 : 0,
                            text,
                            ok ? "" : error.isEmpty() ? "PHONE_FALL_ACK false" : error,
                            0
                        );
                        if (!ok) {
                            notifyState(false, error.isEmpty() ? "PHONE_FALL_ACK false" : error);
                        }
                        return;
                    }
                } catch (Exception error) {
                    Log.w(TAG, "WS message parse failed", error);
                }
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                synchronized (LOCK) {
                    // Only the current socket is cleared, so a late close from a replaced socket
                    // cannot drop or unauthenticate its successor.
                    if (webSocket == socket) {
                        webSocket = null;
                        connecting = false;
                        authenticated = false;
                    }
                }
                notifyState(false, "WS chiuso " + code + " " + reason);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                synchronized (LOCK) {
                    // Like onClosed, state is cleared only for the current socket, so a failure of
                    // a replaced socket leaves its successor intact.
                    if (webSocket == socket) {
                        webSocket = null;
                        connecting = false;
                        authenticated = false;
                    }
                }
                String error = t.getMessage() == null ? "WS failure" : t.getMessage();
                // Without an HTTP response, for example when the connection is refused, the status
                // is 0 and emitWsLog leaves out the statusCode extra.
                emitCurrentLog(response == null ? 0 : response.code(), "", error, 0);
                notifyState(false, error);
            }
        });
    }

    /**
     * Stays silent until configure has supplied both a store and a callback, so socket events
     * before the first configure are not reported.
     */
    private static void notifyState(boolean ok, String error) {
        TelemetryQueueStore queueStore;
        TelemetryCallback telemetryCallback;
        synchronized (LOCK) {
            queueStore = store;
            telemetryCallback = callback;
        }
        if (queueStore == null || telemetryCallback == null) return;
        telemetryCallback.onTelemetryState(
            ok,
            queueStore.countPending(),
            "",
            error == null ? "" : error
        );
    }

    /**
     * Passes an alarm on only if a listener is set, the alarm is not a stop or close event, it is
     * not marked as a test, and it targets this tag. An EVAC kind skips the target check.
     */
    private static void handleIncomingAlarm(JSONObject frame) {
        AlarmListener listener;
        long tagId;
        synchronized (LOCK) {
            listener = alarmListener;
            tagId = selfTagId;
        }
        if (listener == null) return;
        // Kind is trimmed and upper-cased, so " stop " is treated as a STOP.
        String kind = frame.optString("kind", "").trim().toUpperCase(Locale.US);
        String eventType = alarmEventType(frame).toLowerCase(Locale.US);
        if ("STOP".equals(kind) || isCloseLikeEventType(eventType)) return;
        if (isTestAlarm(frame, kind)) return;
        if (!alarmTargetsTag(frame, kind, tagId)) return;
        try {
            // Exceptions from the listener are caught so they cannot reach onMessage and be logged
            // as parse failures.
            listener.onAlarm(kind.isEmpty() ? "ALARM" : kind);
        } catch (Exception ignore) {
            // Listener errors are ignored.
        }
    }

    /**
     * A top-level eventType wins. The nested alarm.eventType is used only when the top-level one
     * is missing or empty.
     */
    private static String alarmEventType(JSONObject frame) {
        String direct = frame.optString("eventType", "");
        if (!direct.isEmpty()) return direct;
        JSONObject alarm = frame.optJSONObject("alarm");
        return alarm == null ? "" : alarm.optString("eventType", "");
    }

    private static boolean isCloseLikeEventType(String eventType) {
        // The caller has already lower-cased the value, and it is trimmed here. Both " Resolved"
        // and "CLEARED" therefore end an alarm instead of raising one.
        switch (eventType.trim()) {
            case "close":
            case "closed":
            case "closing":
            case "end":
            case "ended":
            case "ok":
            case "clear":
            case "cleared":
            case "off":
            case "resolve":
            case "resolved":
                return true;
            default:
                return false;
        }
    }

    private static boolean isTestAlarm(JSONObject frame, String kind) {
        if ("TEST".equals(kind)) return true;
        // Text fields from the frame, from the nested alarm and from its payload's areaName are
        // joined with spaces into one string. A marker word anywhere in them makes the alarm a
        // test.
        StringBuilder haystack = new StringBuilder();
        appendField(haystack, frame, "kind");
        appendField(haystack, frame, "message");
        appendField(haystack, frame, "eventType");
        appendField(haystack, frame, "severity");
        JSONObject alarm = frame.optJSONObject("alarm");
        if (alarm != null) {
            appendField(haystack, alarm, "message");
            appendField(haystack, alarm, "eventType");
            appendField(haystack, alarm, "severity");
            appendField(haystack, alarm, "ruleId");
            JSONObject payload = alarm.optJSONObject("payload");
            if (payload != null) {
                appendField(haystack, payload, "areaName");
            }
        }
        String text = haystack.toString().toLowerCase(Locale.US);
        // Matches whole words only. "Fire test" and "demo-area" match, but "contest" and "latest"
        // do not, because a letter or digit touches the word.
        return containsWord(text, "test") || containsWord(text, "debug") || containsWord(text, "demo");
    }

    /**
     * Ids are collected from four places: the frame, frame.alarm, frame.alarm.payload and
     * frame.payload. An alarm with no ids at all is treated as not aimed at this tag.
     */
    private static boolean alarmTargetsTag(JSONObject frame, String kind, long tagId) {
        if ("EVAC".equals(kind)) return true;
        List<String> ids = new ArrayList<>();
        addIdsFrom(frame, ids);
        JSONObject alarm = frame.optJSONObject("alarm");
        if (alarm != null) {
            addIdsFrom(alarm, ids);
            addIdsFrom(alarm.optJSONObject("payload"), ids);
        }
        addIdsFrom(frame.optJSONObject("payload"), ids);
        if (ids.isEmpty()) return false;
        // Comparison is by exact string. With selfTagId 42, an id of "42" or the number 42
        // matches, while "042" does not.
        return ids.contains(String.valueOf(tagId));
    }

    /**
     * A null object adds nothing, so callers can pass optional nested objects directly. Duplicate
     * ids are kept, which does not affect the contains check.
     */
    private static void addIdsFrom(JSONObject object, List<String> ids) {
        if (object == null) return;
        String[] scalarKeys = new String[] {"tagId", "targetTagId", "toTagId", "recipientTagId"};
        for (String key : scalarKeys) {
            String value = object.optString(key, "");
            if (!value.isEmpty()) ids.add(value);
        }
        String[] arrayKeys = new String[] {"affectedTagIds", "targetTagIds", "tagIds"};
        for (String key : arrayKeys) {
            JSONArray values = object.optJSONArray(key);
            if (values == null) continue;
            for (int index = 0; index < values.length(); index++) {
                String value = values.optString(index, "");
                if (!value.isEmpty()) ids.add(value);
            }
        }
        // Entries in a tags array may carry an externalTagId, a tagId or both. Non-object entries
        // are skipped.
        JSONArray tags = object.optJSONArray("tags");
        if (tags != null) {
            for (int index = 0; index < tags.length(); index++) {
                JSONObject tag = tags.optJSONObject(index);
                if (tag == null) continue;
                String external = tag.optString("externalTagId", "");
                if (!external.isEmpty()) ids.add(external);
                String value = tag.optString("tagId", "");
                if (!value.isEmpty()) ids.add(value);
            }
        }
    }

    private static void appendField(StringBuilder builder, JSONObject object, String key) {
        String value = object.optString(key, "");
        // The leading space keeps values from joining, so "demo" at the end of one field and "x"
        // at the start of the next never become "demox".
        if (!value.isEmpty()) builder.append(' ').append(value);
    }

    /**
     * Searches from one past each rejected match, so overlapping hits are still tried. In " latest
     * test", the "test" inside "latest" fails the left check and the standalone "test" after it
     * succeeds.
     */
    private static boolean containsWord(String haystack, String word) {
        int from = 0;
        while (true) {
            int index = haystack.indexOf(word, from);
            if (index < 0) return false;
            // The left boundary is met at the start of the string or when the character before is
            // neither a letter nor a digit. Punctuation, spaces and hyphens all count as
            // boundaries.
            boolean leftOk = index == 0 || !Character.isLetterOrDigit(haystack.charAt(index - 1));
            int end = index + word.length();
            boolean rightOk = end >= haystack.length() || !Character.isLetterOrDigit(haystack.charAt(end));
            if (leftOk && rightOk) return true;
            from = index + 1;
        }
    }

    private static JSONObject createTelemetryPayload(
        Context context,
        String eventId,
        long tagId,
        int channel,
        String frequency,
        boolean advertising,
        Location location
    ) throws Exception {
        JSONObject gps = new JSONObject();
        gps.put("lat", location.getLatitude());
        gps.put("lon", location.getLongitude());
        gps.put("accuracy", location.getAccuracy());
        // Without a speed or bearing the field is sent as 0.0 instead of being left out, so the
        // server cannot tell "missing" from "zero".
        gps.put("speed", location.hasSpeed() ? location.getSpeed() : 0.0);
        gps.put("bearing", location.hasBearing() ? location.getBearing() : 0.0);

        JSONObject ble = new JSONObject();
        ble.put("advertising", advertising);
        ble.put("channel", channel);
        ble.put("frequency", frequency == null ? "" : frequency);

        JSONObject payload = new JSONObject();
        payload.put("eventId", eventId);
        payload.put("tagId", tagId);
        payload.put("deviceId", deviceId(context));
        // A location time of zero or below falls back to the current clock.
        payload.put("timestamp", isoTimestamp(location.getTime() > 0 ? location.getTime() : System.currentTimeMillis()));
        payload.put("source", "phone-gps");
        payload.put("ble", ble);
        payload.put("gps", gps);
        payload.put("battery", batteryLevel(context));
        return payload;
    }

    /**
     * Builds the PHONE_BLE payload for an indoor position given in meters. The timestamp is the
     * time the frame is built, since there is no Location object.
     */
    private static JSONObject createBlePayload(
        Context context,
        String eventId,
        long tagId,
        int channel,
        String frequency,
        boolean advertising,
        double xMeters,
        double yMeters,
        double zMeters,
        int mapId
    ) throws Exception {
        JSONObject ble = new JSONObject();
        ble.put("advertising", advertising);
        ble.put("channel", channel);
        ble.put("frequency", frequency == null ? "" : frequency);

        JSONObject payload = new JSONObject();
        payload.put("eventId", eventId);
        payload.put("tagId", tagId);
        payload.put("deviceId", deviceId(context));
        payload.put("timestamp", isoTimestamp(System.currentTimeMillis()));
        payload.put("source", "BLUEIOT");
        payload.put("x", xMeters);
        payload.put("y", yMeters);
        payload.put("z", zMeters);
        // Millimetre copies of x and y go alongside the meter values. For example, x = 2.5 m
        // becomes xMm = 2500.0. z has no millimetre copy.
        payload.put("xMm", xMeters * 1000.0);
        payload.put("yMm", yMeters * 1000.0);
        payload.put("mapId", mapId);
        payload.put("ble", ble);
        payload.put("battery", batteryLevel(context));
        return payload;
    }

    private static JSONObject createFallPayload(
        Context context,
        String eventId,
        String triggeredAt,
        double impactAcceleration,
        Location location
    ) throws Exception {
        // Convert m/s^2 to multiples of standard gravity.
        double impactG = impactAcceleration / 9.80665;
        JSONObject payload = new JSONObject();
        // A missing event id gets a fresh UUID, so the server always receives one.
        payload.put("eventId", eventId == null || eventId.isEmpty() ? UUID.randomUUID().toString() : eventId);
        payload.put("deviceId", deviceId(context));
        payload.put("timestamp", triggeredAt == null || triggeredAt.isEmpty() ? isoTimestamp(System.currentTimeMillis()) : triggeredAt);
        payload.put("magnitude", impactG);
        payload.put("impactG", impactG);
        // Confidence is impactG / 6 clamped to the range 0.5 to 1.0. For example, 4 g gives about
        // 0.67, anything at or under 3 g gives 0.5, and anything at or over 6 g gives 1.0.
        payload.put("confidence", Math.min(1.0, Math.max(0.5, impactG / 6.0)));
        if (location != null) {
            JSONObject gps = new JSONObject();
            gps.put("lat", location.getLatitude());
            gps.put("lon", location.getLongitude());
            gps.put("accuracy", location.getAccuracy());
            payload.put("gps", gps);
        }
        payload.put("battery", batteryLevel(context));
        return payload;
    }

    /**
     * Used from socket callbacks that have no context of their own. It reads the context and URL
     * under LOCK and skips logging before the first configure.
     */
    private static void emitCurrentLog(int statusCode, String responseBody, String error, long durationMs) {
        Context context;
        String baseUrl;
        synchronized (LOCK) {
            context = appContext;
            baseUrl = serverBaseUrl;
        }
        if (context == null) return;
        emitWsLog(context, websocketUrl(baseUrl), statusCode, responseBody, error, durationMs);
    }

    /**
     * Each call broadcasts one WS log entry to listeners inside this app. statusCode 101, the
     * WebSocket upgrade status, marks success, and the extra is left out when the status is 0 or
     * below.
     */
    private static void emitWsLog(
        Context context,
        String url,
        int statusCode,
        String responseBody,
        String error,
        long durationMs
    ) {
        Intent event = new Intent("com.norrano.action.HTTP_LOG");
        // setPackage limits delivery to receivers in this app's own package.
        event.setPackage(context.getPackageName());
        event.putExtra("category", "EDGE");
        event.putExtra("timestamp", isoTimestamp(System.currentTimeMillis()));
        event.putExtra("method", "WS");
        event.putExtra("url", url);
        if (statusCode > 0) {
            event.putExtra("statusCode", statusCode);
        }
        event.putExtra("responseBody", truncate(responseBody));
        event.putExtra("error", truncate(error));
        // Every caller passes 0, so durationMs never carries a real measurement.
        event.putExtra("durationMs", durationMs);
        context.sendBroadcast(event);
    }

    /**
     * Strips trailing slashes, then maps the scheme: http becomes ws, https becomes wss, ws and
     * wss are kept, and a base with no scheme gets wss. WS_PATH is then appended.
     */
    private static String websocketUrl(String baseUrl) {
        String normalized = normalizeBaseUrl(baseUrl);
        if (normalized.startsWith("ws://") || normalized.startsWith("wss://")) {
            return normalized + WS_PATH;
        }
        if (normalized.startsWith("http://")) {
            return "ws://" + normalized.substring("http://".length()) + WS_PATH;
        }
        if (normalized.startsWith("https://")) {
            return "wss://" + normalized.substring("https://".length()) + WS_PATH;
        }
        return "wss://" + normalized + WS_PATH;
    }

    private static String normalizeBaseUrl(String baseUrl) {
        // A null or blank base falls back to the built-in default, so configure and websocketUrl
        // always have a non-empty URL to work with.
        String value = baseUrl == null || baseUrl.trim().isEmpty()
            ? "https://telemetry.staging.example"
            : baseUrl.trim();
        // The loop removes every trailing slash, not just one, so appending WS_PATH never produces
        // a double slash.
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    private static String normalizeBearerToken(String token) {
        if (token == null) return "";
        String value = token.trim();
        // The prefix check ignores case. "Bearer abc" and "bearer  abc" both become "abc", and 7
        // is the length of "bearer ".
        if (value.toLowerCase(Locale.US).startsWith("bearer ")) {
            return value.substring(7).trim();
        }
        return value;
    }

    static String deviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing or blank ANDROID_ID gives the fixed id "android-unknown", so every such device
        // reports the same id.
        return androidId == null || androidId.trim().isEmpty()
            ? "android-unknown"
            : "android-" + androidId;
    }

    private static int batteryLevel(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // -1 means no BatteryManager was available. Otherwise the capacity property is passed on
        // unchanged.
        if (batteryManager == null) return -1;
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    private static String truncate(String value) {
        if (value == null) return "";
        // Values longer than 1200 characters are cut to 1200 with "..." added, so at most 1203
        // characters reach the broadcast.
        return value.length() > 1200 ? value.substring(0, 1200) + "..." : value;
    }

    static String isoTimestamp(long epochMillis) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // this runs on both executor and OkHttp threads. The 'Z' is a literal, which is correct
        // only because the zone is set to UTC just after.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(epochMillis));
    }
}
