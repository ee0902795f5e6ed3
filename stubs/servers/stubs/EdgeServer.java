// Stands in for the edge server that the app reports to (rules, fall events and the position
// relay WebSocket), on one loopback port, over OkHttp's mockwebserver. It prints every request and
// frame it receives and answers from what it was started with and what it has recorded.
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/**
 * Serves three kinds of request on one loopback port: a WebSocket upgrade for /ws/pos-relay, GET
 * rules (the JSON it was given, or 404), and POST fall events, which need "Bearer " plus the token
 * in the configured header (Authorization when none is given). A posted event is stored by its
 * eventId, and a later POST below that path, with or without a trailing /ack, is acknowledged only
 * if that id was stored. On the socket it sends auth_required, answers auth with auth_ack and then
 * the alarm frames when the jwt matches the token, and acks PHONE_FALL frames.
 */
public final class EdgeServer implements Closeable {
    private static final String FALL_EVENTS = "/api/mobile/fall-events";

    private final MockWebServer server = new MockWebServer();
    private final List<WebSocket> sockets = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final String authHeader;
    private final String token;
    private final String rulesJson;
    private final List<String> alarmFrames;
    private final Map<String, String> fallEvents = new ConcurrentHashMap<>();
    /** Every request line and WebSocket text frame received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    /**
     * rulesJson answers GET /api/mobile/rules (404 when null); each alarm frame is pushed to every
     * socket that authenticates with the token.
     */
    public EdgeServer(int port, String authHeader, String token, String rulesJson, List<String> alarmFrames)
            throws IOException {
        this.authHeader = authHeader == null || authHeader.isEmpty() ? "Authorization" : authHeader;
        this.token = token;
        this.rulesJson = rulesJson;
        this.alarmFrames = alarmFrames;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return answer(request);
                } catch (Exception error) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(error));
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    /** The WebSocket text frames received whose "type" is the one given. */
    public List<JSONObject> frames(String type) {
        List<JSONObject> frames = new ArrayList<>();
        synchronized (received) {
            for (String line : received) {
                if (!line.startsWith("WS ")) continue;
                try {
                    JSONObject frame = new JSONObject(line.substring(3));
                    if (type.equals(frame.optString("type"))) frames.add(frame);
                } catch (Exception notJson) {
                    // Only JSON frames have a type.
                }
            }
        }
        return frames;
    }

    private MockResponse answer(RecordedRequest request) throws Exception {
        String path = request.getPath() == null ? "" : request.getPath();
        String body = request.getBody().readUtf8();
        print(request.getMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
        if (path.startsWith("/ws/pos-relay")) {
            return new MockResponse().withWebSocketUpgrade(new RelayListener());
        }
        if ("GET".equals(request.getMethod()) && path.startsWith("/api/mobile/rules")) {
            return rulesJson == null ? new MockResponse().setResponseCode(404) : json(200, rulesJson);
        }
        if (!"POST".equals(request.getMethod()) || !path.startsWith(FALL_EVENTS)) {
            return new MockResponse().setResponseCode(404);
        }
        if (!("Bearer " + token).equals(request.getHeader(authHeader))) {
            return new MockResponse().setResponseCode(401);
        }
        if (path.equals(FALL_EVENTS)) {
            JSONObject event = new JSONObject(body);
            fallEvents.put(event.optString("eventId"), body);
            return json(201, body);
        }
        String eventId = path.substring(FALL_EVENTS.length() + 1).replaceFirst("/ack$", "");
        return fallEvents.containsKey(eventId)
                ? json(200, new JSONObject().put("eventId", eventId).put("acknowledged", true).toString())
                : new MockResponse().setResponseCode(404);
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    private void print(String line) {
        received.add(line);
        System.out.println("[edge] " + line);
    }

    private final class RelayListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            sockets.add(socket);
            socket.send("{\"type\":\"auth_required\"}");
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            print("WS " + text);
            try {
                answerFrame(socket, new JSONObject(text));
            } catch (Exception error) {
                System.out.println("[edge] bad frame " + error);
            }
        }

        private void answerFrame(WebSocket socket, JSONObject frame) throws Exception {
            String type = frame.optString("type");
            if ("auth".equals(type)) {
                boolean ok = token.equals(frame.optString("jwt"));
                socket.send(new JSONObject().put("type", "auth_ack").put("authenticated", ok).toString());
                if (ok) {
                    for (String alarm : alarmFrames) socket.send(alarm);
                }
            } else if ("PHONE_FALL".equals(type)) {
                String eventId = frame.getJSONObject("payload").optString("eventId");
                socket.send(new JSONObject().put("type", "PHONE_FALL_ACK").put("eventId", eventId)
                        .put("ok", true).toString());
            }
        }
    }

    @Override
    public void close() throws IOException {
        for (WebSocket socket : sockets) socket.close(1001, "server stopping");
        server.shutdown();
    }
}
