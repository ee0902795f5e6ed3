/*
 * Drives the tag service through JavaScriptSide calls, accelerometer samples and GPS fixes against
 * an EdgeServer that each test builds for itself. It then checks the recorded JavaScript events,
 * the shadow vibrator and tone generator, and what the server received. Network results are
 * awaited with Await.until, while the local signal is checked right after the impact.
 */
package com.norrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.norrano.example.JavaScriptSide;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import stubs.EdgeServer;

/** InfotelTagService: fall detection, acknowledge, silence and alarms from the edge. */
@RunWith(RobolectricTestRunner.class)
public class FallAlarmTest {
    private final JavaScriptSide js = new JavaScriptSide(line -> { });
    private EdgeServer edge;

    @After
    public void tearDown() throws Exception {
        js.destroy();
        if (edge != null) edge.close();
    }

    /**
     * The alarm frames go to the server, and in the alarm test they reach the phone as status
     * events. The same "tok" goes to the server and into the start arguments after the
     * "Authorization" name.
     */
    private void start(String... alarmFrames) throws Exception {
        edge = new EdgeServer(Await.EDGE_PORT, null, "tok", null, Arrays.asList(alarmFrames));
        js.call("start", "[\"123456\", 37, \"10 Hz\", \"" + Await.EDGE_URL + "\", \"\", \"Authorization\","
                + " \"tok\", 100, true]");
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) js.application.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private List<JavaScriptSide.Event> events(String name) {
        List<JavaScriptSide.Event> named = new ArrayList<>();
        for (JavaScriptSide.Event event : js.events) {
            if (event.name.equals(name)) named.add(event);
        }
        return named;
    }

    /**
     * The status code is compared as a boxed Integer, so a log that holds its code as another
     * number type would not match.
     */
    private boolean logged(String urlEnd, int statusCode) {
        for (JavaScriptSide.Event event : events("InfotelHttpLog")) {
            if (((String) event.data.get("url")).endsWith(urlEnd) && Integer.valueOf(statusCode).equals(event.data.get("statusCode"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The four samples have norms of 9.8, 40, about 42.4 and 9.8: rest, two high readings, then
     * rest again.
     */
    private void impact() {
        js.accelerometer(0f, 0f, 9.8f);
        js.accelerometer(0f, 0f, 40f);
        js.accelerometer(0f, 30f, 30f);
        js.accelerometer(0f, 0f, 9.8f);
    }

    @Test
    public void anImpactGivesOneFallPostFrameAndSignalAndTheAckStopsIt() throws Exception {
        start();
        js.gpsFix(45.0, 7.0, 8f);
        impact();
        // Two high samples in a row still give exactly one event, and it is already present
        // without any waiting.
        assertEquals(1, events("InfotelFallDetected").size());
        JavaScriptSide.Event fall = events("InfotelFallDetected").get(0);
        String eventId = (String) fall.data.get("eventId");
        assertEquals("123456", fall.data.get("tagId"));
        // The reported magnitude is 40, the second sample's norm, not the third sample's larger
        // 42.4.
        assertEquals(40.0, (Double) fall.data.get("magnitude"), 1e-3);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(vibrating());

        // The fall post needs all three of these: a 201 on the fall-events URL, exactly one
        // PHONE_FALL frame at the edge, and a logged response body containing PHONE_FALL_ACK.
        Await.until(js, () -> logged("/api/mobile/fall-events", 201) && edge.frames("PHONE_FALL").size() == 1
                && events("InfotelHttpLog").stream().anyMatch(e -> String.valueOf(e.data.get("responseBody")).contains("PHONE_FALL_ACK")));
        // The frame payload carries the JavaScript event's id and the latitude of the fix given
        // before the impact.
        JSONObject payload = edge.frames("PHONE_FALL").get(0).getJSONObject("payload");
        assertEquals(eventId, payload.getString("eventId"));
        assertEquals(45.0, payload.getJSONObject("gps").getDouble("lat"), 1e-9);

        js.call("acknowledgeFallAlert", "[]");
        assertFalse(vibrating());
        Await.until(js, () -> logged("/api/mobile/fall-events/" + eventId + "/ack", 200));
    }

    @Test
    public void silenceStopsTheSignalWithoutAnAck() throws Exception {
        start();
        impact();
        assertTrue(vibrating());
        js.call("silenceFallAlarm", "[]");
        assertFalse(vibrating());
        // Once the fall post is logged, 200 more ms give a late ack request time to reach the
        // server before the test checks that none did.
        Await.until(js, () -> logged("/api/mobile/fall-events", 201));
        js.waitMs(200);
        assertFalse(edge.received.stream().anyMatch(line -> line.contains("/ack")));
    }

    @Test
    public void alarmsFromTheEdgeRaiseTheSignal() throws Exception {
        // One frame names this tag and one names no tag. Waiting for the EVAC status and then
        // finding FIRE shows both were shown, yet only one tone played.
        start("{\"type\":\"ALARM\",\"kind\":\"FIRE\",\"tagId\":\"123456\"}", "{\"type\":\"ALARM\",\"kind\":\"EVAC\"}");
        Await.until(js, () -> events("InfotelStatus").stream().anyMatch(e -> "Allarme EVAC".equals(e.data.get("statusText"))));
        assertTrue(events("InfotelStatus").stream().anyMatch(e -> "Allarme FIRE".equals(e.data.get("statusText"))));
        assertTrue(vibrating());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void rulesWithAlarmOrVibrationOffKeepThatHalfQuiet() throws Exception {
        String area = "\"areas\":[{\"name\":\"A\",\"polygon\":[[0,0],[1,0],[1,1]]}]";
        AreaRulesRepository.applyRemoteRules(js.application,
                new JSONObject("{" + area + ",\"rules\":{\"alarmEnabled\":false}}"));
        start();
        impact();
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(vibrating());
        // Silencing here stops the first vibration, so the later check that vibration stays off
        // tests only the second rules.
        js.call("silenceFallAlarm", "[]");

        // These rules leave out alarmEnabled, and the tone count going from 0 to 1 shows the alarm
        // is on again while vibration is off.
        AreaRulesRepository.applyRemoteRules(js.application,
                new JSONObject("{" + area + ",\"rules\":{\"vibrationEnabled\":false}}"));
        impact();
        assertEquals(2, events("InfotelFallDetected").size());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertFalse(vibrating());
    }

    @Test
    public void theAlarmFilterDropsTestsClosesStopsAndOtherTags() throws Exception {
        List<String> delivered = new ArrayList<>();
        // Sets this phone's tag id to 42 and collects the kinds that get delivered. The handler is
        // private and static, so it is invoked by reflection with a null target.
        EdgeGpsWebSocketClient.setAlarmContext(42L, delivered::add);
        Method handle = EdgeGpsWebSocketClient.class.getDeclaredMethod("handleIncomingAlarm", JSONObject.class);
        handle.setAccessible(true);
        // Each of these is dropped: kind TEST, a fire-test drill message, severity DEMO, a Closed
        // or resolved event type, kind stop, another tag, and no tag.
        for (String frame : new String[] {
            "{\"kind\":\"TEST\",\"tagId\":\"42\"}",
            "{\"kind\":\"FIRE\",\"message\":\"fire-test drill\",\"tagId\":\"42\"}",
            "{\"kind\":\"FIRE\",\"alarm\":{\"severity\":\"DEMO\"},\"tagId\":42}",
            "{\"kind\":\"FIRE\",\"eventType\":\"Closed\",\"tagId\":\"42\"}",
            "{\"kind\":\"FIRE\",\"alarm\":{\"eventType\":\"resolved\"},\"tagId\":\"42\"}",
            "{\"kind\":\"stop\",\"tagId\":\"42\"}",
            "{\"kind\":\"FIRE\",\"tagId\":\"43\"}",
            "{\"kind\":\"FIRE\"}",
        }) {
            handle.invoke(null, new JSONObject(frame));
        }
        assertEquals(Collections.emptyList(), delivered);

        // A padded lowercase kind comes out as FIRE, with the tag found in the nested tagIds list.
        // A frame with no kind but a matching externalTagId comes out as ALARM.
        handle.invoke(null, new JSONObject("{\"kind\":\" fire \",\"message\":\"latest\",\"alarm\":{\"payload\":{\"tagIds\":[41,42]}}}"));
        handle.invoke(null, new JSONObject("{\"tags\":[{\"externalTagId\":\"42\"}]}"));
        assertEquals(Arrays.asList("FIRE", "ALARM"), delivered);
        // The alarm context is static, so it is reset to keep the collector out of later tests.
        EdgeGpsWebSocketClient.setAlarmContext(0L, null);
    }
}
