/*
 * Robolectric tests that drive the tag service through JavaScriptSide, calling bridge methods by
 * name with a JSON array of arguments and feeding it GPS fixes. Each test checks one or more of
 * four outputs: the shadow BLE advertiser, the InfotelStatus events, the frames an EdgeServer on
 * Await.EDGE_PORT records, and the pending rows of TelemetryQueueStore. Edge-side checks poll with
 * Await.until, and checks that nothing arrived first wait a fixed time with js.waitMs. JUnit
 * builds a new instance per test, so each test gets its own JavaScriptSide, which tearDown
 * destroys before closing any edge.
 */
package com.norrano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;

import com.norrano.example.JavaScriptSide;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.WebSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import stubs.EdgeServer;

/** InfotelTagService: start, BLE, GPS telemetry, credentials and stop, against the edge stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TagServiceTest {
    private final JavaScriptSide js = new JavaScriptSide(line -> { });
    /**
     * Stays null until a test opens it; the queued-while-down test starts the service first and
     * opens the edge later on the same port.
     */
    private EdgeServer edge;

    @After
    public void tearDown() throws Exception {
        js.destroy();
        if (edge != null) edge.close();
    }

    private void start(String token) throws Exception {
        // The arguments are spliced into JSON text unescaped, so the token must not hold a double
        // quote or backslash. The first two tests show that 123456 returns as the tagId, that
        // 123456 and 38 build the advertised bytes, and that "4 Hz" returns as payload
        // ble.frequency.
        js.call("start", "[\"123456\", 38, \"4 Hz\", \"" + Await.EDGE_URL + "\", \"/api/mobile/gps-position\","
                + " \"Authorization\", \"" + token + "\", 100, false]");
    }

    private int queued() {
        // A new store reads the pending count afresh at each call, which is what lets Await.until
        // poll it.
        return new TelemetryQueueStore(js.application).countPending();
    }

    private Map<String, Object> lastStatus() {
        // Walks from newest to oldest and returns the data of the latest InfotelStatus, or null if
        // none was emitted. The first test relies on getting the identical map object back when no
        // status was added.
        for (int i = js.events.size() - 1; i >= 0; i--) {
            if (js.events.get(i).name.equals("InfotelStatus")) return js.events.get(i).data;
        }
        return null;
    }

    @Test
    public void startAdvertisesTheFactoryBytesInTheForegroundAndBleTogglesIt() throws Exception {
        edge = new EdgeServer(Await.EDGE_PORT, null, "tok", null, Collections.emptyList());
        start("tok");
        // The shadow reports 0 until startForeground is called, so a nonzero id shows the service
        // went to the foreground.
        assertNotEquals(0, shadowOf(js.service()).getLastForegroundNotificationId());
        BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        ShadowBluetoothLeAdvertiser shadowAdvertiser = shadowOf(advertiser);
        assertEquals(1, shadowAdvertiser.getAdvertisementRequestCount());
        byte[] factory = BleAdvertisePayloadFactory.createManufacturerData(123456L, 38);
        byte[] onAir = shadowAdvertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0x2b05);
        // copyOfRange(factory, 2, 27) gives factory bytes 2 to 26, 25 bytes, and assertArrayEquals
        // also checks that the data under key 0x2b05 has exactly that length.
        assertArrayEquals(Arrays.copyOfRange(factory, 2, 27), onAir);
        assertEquals(true, lastStatus().get("advertising"));
        // The status holds the tag id as the Double 123456.0; a Long or Integer would fail this
        // equals-based check.
        assertEquals(123456.0, lastStatus().get("tagId"));
        assertEquals("Tag attivo", lastStatus().get("statusText"));

        // stopBle and startBle move the advertisement count from 1 to 0 and back while the service
        // keeps running.
        js.call("stopBle", "[]");
        assertEquals(0, shadowAdvertiser.getAdvertisementRequestCount());
        assertEquals(false, lastStatus().get("advertising"));
        js.call("startBle", "[]");
        assertEquals(1, shadowAdvertiser.getAdvertisementRequestCount());

        js.call("stop", "[]");
        assertEquals("Tag fermo", lastStatus().get("statusText"));
        assertEquals(false, lastStatus().get("advertising"));
        assertEquals(0, shadowAdvertiser.getAdvertisementRequestCount());
        assertNull(js.service());
        Map<String, Object> stopped = lastStatus();
        // Once stopped, startBle neither advertises nor emits: the count stays 0 and lastStatus
        // returns the same map object captured before the call.
        js.call("startBle", "[]");
        assertEquals(0, shadowAdvertiser.getAdvertisementRequestCount());
        assertTrue(stopped == lastStatus());
    }

    @Test
    public void gpsFixesReachTheEdgeAsPhoneGpsFramesAndLeaveTheQueue() throws Exception {
        edge = new EdgeServer(Await.EDGE_PORT, null, "tok", null, Collections.emptyList());
        start("tok");
        // The status is read right after gpsFix with no wait, so it is already emitted when gpsFix
        // returns.
        js.gpsFix(45.07, 7.68, 5f);
        assertEquals("GPS", lastStatus().get("mode"));
        assertEquals(45.07, lastStatus().get("lat"));
        assertEquals(5.0, lastStatus().get("accuracy"));
        assertEquals(true, lastStatus().get("gpsOnline"));
        // Waiting for an empty queue as well as the frame shows that the fix has left
        // TelemetryQueueStore, not only reached the edge.
        Await.until(js, () -> edge.frames("PHONE_GPS").size() == 1 && queued() == 0);
        JSONObject payload = edge.frames("PHONE_GPS").get(0).getJSONObject("payload");
        assertEquals(123456L, payload.getLong("tagId"));
        assertEquals(45.07, payload.getJSONObject("gps").getDouble("lat"), 1e-9);
        assertEquals("4 Hz", payload.getJSONObject("ble").getString("frequency"));

        js.waitMs(300);
        js.gpsFix(45.08, 7.68, 5f);
        assertEquals(true, lastStatus().get("serverOnline"));
        // Read from the status of the second fix, after the first reached the edge; lastSend is
        // only checked to end in Z.
        assertTrue(((String) lastStatus().get("lastSend")).endsWith("Z"));

        js.call("stopGps", "[]");
        js.gpsFix(45.09, 7.68, 5f);
        // Two frames cover the 45.08 fix; the 200 ms pause then shows the 45.09 fix given after
        // stopGps made no third frame.
        Await.until(js, () -> edge.frames("PHONE_GPS").size() == 2);
        js.waitMs(200);
        assertEquals(2, edge.frames("PHONE_GPS").size());
    }

    @Test
    public void fixesStayQueuedWhileTheEdgeIsDownAndFlushSendsThemInOrder() throws Exception {
        start("tok");
        js.gpsFix(45.1, 7.6, 5f);
        js.waitMs(150);
        js.gpsFix(45.2, 7.6, 5f);
        Await.until(js, () -> queued() == 2);

        edge = new EdgeServer(Await.EDGE_PORT, null, "tok", null, Collections.emptyList());
        // flushTelemetry gets the URL, an empty path, the header name and a bare token, without
        // the Bearer prefix that updateAuthToken is given below.
        js.call("flushTelemetry", "[\"" + Await.EDGE_URL + "\", \"\", \"Authorization\", \"tok\"]");
        Await.until(js, () -> edge.frames("PHONE_GPS").size() == 2 && queued() == 0);
        List<JSONObject> frames = edge.frames("PHONE_GPS");
        // Frames arrive in queue order: 45.1 first, then 45.2.
        assertEquals(45.1, frames.get(0).getJSONObject("payload").getJSONObject("gps").getDouble("lat"), 1e-9);
        assertEquals(45.2, frames.get(1).getJSONObject("payload").getJSONObject("gps").getDouble("lat"), 1e-9);
    }

    @Test
    public void aWrongTokenLeavesFixesQueuedUntilNewCredentialsArrive() throws Exception {
        edge = new EdgeServer(Await.EDGE_PORT, null, "tok", null, Collections.emptyList());
        // EdgeServer accepts only a jwt equal to tok, so this auth is answered with authenticated
        // false.
        start("wrong");
        js.gpsFix(45.1, 7.6, 5f);
        Await.until(js, () -> edge.received.contains("WS {\"type\":\"auth\",\"jwt\":\"wrong\"}"));
        js.waitMs(200);
        // EdgeServer records every frame whatever the auth result, so one queued row and no
        // PHONE_GPS frame mean the client held the fix back itself.
        assertEquals(1, queued());
        assertEquals(0, edge.frames("PHONE_GPS").size());

        js.call("updateAuthToken", "[\"" + Await.EDGE_URL + "\", \"\", \"Authorization\", \"Bearer tok\"]");
        js.gpsFix(45.2, 7.6, 5f);
        // Two frames and an empty queue mean the fix held under the wrong token was sent as well
        // as the new one.
        Await.until(js, () -> edge.frames("PHONE_GPS").size() == 2 && queued() == 0);
    }

    @Test
    public void aLateFailureOfTheReplacedSocketDoesNotStallTheNewOne() throws Exception {
        edge = new EdgeServer(Await.EDGE_PORT, null, "tok", null, Collections.emptyList());
        start("tok");
        js.gpsFix(45.1, 7.6, 5f);
        Await.until(js, () -> edge.frames("PHONE_GPS").size() == 1);
        Field socket = EdgeGpsWebSocketClient.class.getDeclaredField("webSocket");
        socket.setAccessible(true);
        // The field is static, hence get(null); it holds the socket opened by start, kept so it
        // can be failed after being replaced.
        WebSocket old = (WebSocket) socket.get(null);
        // The same edge under its ws:// address is a new setting, so the socket is replaced.
        js.call("updateAuthToken", "[\"" + Await.EDGE_URL.replace("http:", "ws:") + "\", \"\", \"Authorization\", \"tok\"]");
        js.waitMs(300);
        js.gpsFix(45.2, 7.6, 5f);
        Await.until(js, () -> edge.frames("PHONE_GPS").size() == 2);
        // The stand-in never answers a close, so OkHttp cancels the old socket after a minute; here at once.
        old.cancel();
        // After the cancel OkHttp reports a failure on the old socket; the third fix must still
        // arrive and the queue must empty.
        js.waitMs(300);
        js.gpsFix(45.3, 7.6, 5f);
        Await.until(js, () -> edge.frames("PHONE_GPS").size() == 3 && queued() == 0);
    }

    @Test
    public void withTheGpsFallbackRuleOffFixesSendNoTelemetry() throws Exception {
        // One area, a triangle within 0 to 1 on both axes, and gpsFallbackEnabled off, set before
        // the service starts.
        AreaRulesRepository.applyRemoteRules(js.application, new JSONObject(
                "{\"areas\":[{\"name\":\"A\",\"polygon\":[[0,0],[1,0],[1,1]]}],\"rules\":{\"gpsFallbackEnabled\":false}}"));
        edge = new EdgeServer(Await.EDGE_PORT, null, "tok", null, Collections.emptyList());
        start("tok");
        js.gpsFix(45.1, 7.6, 5f);
        // The fix lies outside that triangle whatever the axis order, yet mode is INDOOR and the
        // position is still reported.
        assertEquals("INDOOR", lastStatus().get("mode"));
        assertEquals(45.1, lastStatus().get("lat"));
        js.waitMs(300);
        // After 300 ms nothing was queued or sent, so with the rule off a fix makes no telemetry.
        assertEquals(0, queued());
        assertEquals(0, edge.frames("PHONE_GPS").size());
    }

    @Test
    public void queueStoreKeepsOrderCountsFailuresAndDropsSentRows() throws Exception {
        TelemetryQueueStore store = new TelemetryQueueStore(js.application);
        for (String eventId : new String[] {"e1", "e2", "e3"}) {
            store.enqueue(eventId, "{\"id\":\"" + eventId + "\"}");
            Thread.sleep(3);
        }
        // Enqueuing e2 again is ignored: the count stays 3 and the e2 row keeps its first payload,
        // as the batch check shows.
        store.enqueue("e2", "{\"id\":\"again\"}");
        assertEquals(3, store.countPending());
        List<TelemetryQueueStore.QueuedTelemetry> batch = store.oldestPending(2);
        assertEquals("e1", batch.get(0).eventId);
        assertEquals("{\"id\":\"e2\"}", batch.get(1).payload);

        // markFailed takes the row id, not the eventId; two calls, one with a null message, count
        // two attempts and leave e1 pending and oldest.
        store.markFailed(batch.get(0).id, "WS send failed");
        store.markFailed(batch.get(0).id, null);
        TelemetryQueueStore.QueuedTelemetry failed = store.oldestPending(1).get(0);
        assertEquals("e1", failed.eventId);
        assertEquals(2, failed.attempts);

        // markSent removes the row, so e2 becomes oldest and the count falls from 3 to 2.
        store.markSent(failed.id);
        assertEquals("e2", store.oldestPending(1).get(0).eventId);
        assertEquals(2, store.countPending());
    }
}
