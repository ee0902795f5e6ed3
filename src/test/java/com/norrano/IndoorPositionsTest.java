/*
 * Starts the tag service against an EdgeServer that may serve remote rules and a PositionServer
 * that streams position lines, then reads the InfotelStatus events and PHONE_BLE frames that
 * follow. Other tests call AreaRulesRepository directly. They also reach BlueIotPositionClient's
 * private frame parser and webSocket field by reflection, to test parsing and reconnecting without
 * the service.
 */
package com.norrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norrano.example.JavaScriptSide;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.EdgeServer;
import stubs.PositionServer;

/** InfotelTagService: indoor positions, areas and red zones, remote rules. */
@RunWith(RobolectricTestRunner.class)
public class IndoorPositionsTest {
    private final JavaScriptSide js = new JavaScriptSide(line -> { });
    private EdgeServer edge;
    private PositionServer positions;

    @After
    public void tearDown() throws Exception {
        js.destroy();
        if (edge != null) edge.close();
        if (positions != null) positions.close();
    }

    /**
     * Position lines put the tag id first, x second and z fourth.
     */
    private void startWith(String rules, String... positionLines) throws Exception {
        edge = new EdgeServer(Await.EDGE_PORT, null, "tok", rules, Collections.emptyList());
        positions = new PositionServer(Await.POSITION_PORT, "admin", "<BLUEIOT_PASSWORD>",
                Arrays.asList(positionLines), 800);
        js.call("start", "[\"123456\", 37, \"1 Hz\", \"" + Await.EDGE_URL + "\", \"\", \"Authorization\","
                + " \"tok\", 5000, false]");
    }

    /**
     * Keeps InfotelStatus events whose x differs from the last x seen in any event; events without
     * x leave that last x alone. For example, x values 0, none, 0, -2 give two entries.
     */
    private List<Map<String, Object>> positionStatuses() {
        List<Map<String, Object>> statuses = new ArrayList<>();
        Object lastX = null;
        for (JavaScriptSide.Event event : js.events) {
            Object x = event.data.get("x");
            if (event.name.equals("InfotelStatus") && x != null && !x.equals(lastX)) statuses.add(event.data);
            lastX = x == null ? lastX : x;
        }
        return statuses;
    }

    @Test
    public void positionsOfThisTagGiveAreaRedZoneAndPhoneBleFrames() throws Exception {
        // The first line is another tag and yields nothing. This tag's three lines fall in CORSI,
        // in the red zone RECEPTION, and outside the floorplan, and each gives one PHONE_BLE
        // frame.
        startWith(null, "999 -9 0 0 80", "123456 -9 0 0 90", "123456 -2 20 1.5 90", "123456 50 50 0 90");
        Await.until(js, () -> positionStatuses().size() == 3 && edge.frames("PHONE_BLE").size() == 3);
        List<Map<String, Object>> statuses = positionStatuses();
        assertEquals("CORSI", statuses.get(0).get("areaName"));
        assertEquals(false, statuses.get(0).get("inRedZone"));
        assertEquals(true, statuses.get(0).get("insideFloorplan"));
        assertEquals(true, statuses.get(0).get("bleOnline"));
        assertEquals("RECEPTION", statuses.get(1).get("areaName"));
        assertEquals(true, statuses.get(1).get("inRedZone"));
        assertEquals(1.5, statuses.get(1).get("z"));
        // Outside the floorplan the area name is empty rather than missing, and the mode stays
        // INDOOR.
        assertEquals("", statuses.get(2).get("areaName"));
        assertEquals(false, statuses.get(2).get("insideFloorplan"));
        assertEquals("INDOOR", statuses.get(2).get("mode"));

        // The third frame belongs to the (50, 50) position. Its tag id is numeric and its
        // frequency echoes the "1 Hz" start argument.
        JSONObject payload = edge.frames("PHONE_BLE").get(2).getJSONObject("payload");
        assertEquals(123456L, payload.getLong("tagId"));
        assertEquals(50.0, payload.getDouble("x"), 1e-9);
        assertEquals(InfotelTagService.BLUEIOT_MAP_ID, payload.getInt("mapId"));
        assertEquals("1 Hz", payload.getJSONObject("ble").getString("frequency"));
    }

    @Test
    public void remoteRulesAppliedAtStartChangeTheAreasThatPositionsMeet() throws Exception {
        // The served rules swap the areas for one red square, LAB, from 0 to 10, so (-9, 0) is now
        // outside the floorplan and (5, 5) is in LAB.
        startWith("{\"siteId\":7,\"areas\":[{\"areaName\":\"LAB\",\"areaPolygon\":[[0,0],[10,0],[10,10],[0,10]],"
                + "\"red_zone\":true}]}", "123456 -9 0 0 90", "123456 5 5 0 90");
        // The rules arrive asynchronously, and the site id turning 7 marks them applied, though
        // the request itself asked with siteId=4.
        Await.until(js, () -> AreaRulesRepository.getSiteId(js.application) == 7);
        Await.until(js, () -> positionStatuses().size() == 2);
        assertTrue(edge.received.contains("GET /api/mobile/rules?siteId=4"));
        List<Map<String, Object>> statuses = positionStatuses();
        assertEquals(false, statuses.get(0).get("insideFloorplan"));
        assertEquals("LAB", statuses.get(1).get("areaName"));
        assertEquals(true, statuses.get(1).get("inRedZone"));
    }

    @Test
    public void applyRemoteRulesSkipsBadAreasKeepsOldRulesAndRollsBackOnBadEntries() throws Exception {
        // The first call sets site 9, one area OLD, and the alarm off.
        AreaRulesRepository.applyRemoteRules(js.application, new JSONObject(
                "{\"siteId\":9,\"areas\":[{\"name\":\"OLD\",\"polygon\":[[0,0],[1,0],[1,1]]}],"
                        + "\"rules\":{\"alarmEnabled\":false}}"));
        // The blank name and the two-point polygon are skipped. B uses the areaName, areaPolygon
        // and red_zone keys, and C shows name winning over areaName.
        AreaRulesRepository.applyRemoteRules(js.application, new JSONObject("{\"areas\":["
                + "{\"name\":\" \",\"polygon\":[[0,0],[1,0],[1,1]]},"
                + "{\"name\":\"TWO\",\"polygon\":[[0,0],[1,1]]},"
                + "{\"areaName\":\"B\",\"areaPolygon\":[[0,0],[4,0],[4,4]],\"red_zone\":true},"
                + "{\"name\":\"C\",\"areaName\":\"IGNORED\",\"polygon\":[[0,0],[4,0],[4,4]],\"redZone\":false}]}"));
        // The new list replaces OLD. The alarm setting and the site id, which this call leaves
        // out, keep their earlier values, and vibration stays on.
        assertEquals(Arrays.asList("B", "C"), Arrays.asList(AreaRulesRepository.getAreaNames(js.application)));
        assertTrue(AreaSettingsStore.isRedArea(js.application, "B"));
        assertFalse(AreaSettingsStore.isRedArea(js.application, "C"));
        assertFalse(AreaRulesRepository.isAlarmEnabled(js.application));
        assertTrue(AreaRulesRepository.isVibrationEnabled(js.application));
        assertEquals(9, AreaRulesRepository.getSiteId(js.application));
        // (3, 1) lies below the y = x diagonal of both triangles, and B, listed first, is returned
        // even though C has the same triangle.
        assertEquals("B", AreaRulesRepository.findArea(js.application, 3, 1).name);

        // The entry 5 is not an object, so the call throws, and neither the earlier NEW area nor
        // site 1 is kept.
        try {
            AreaRulesRepository.applyRemoteRules(js.application, new JSONObject(
                    "{\"siteId\":1,\"areas\":[{\"name\":\"NEW\",\"polygon\":[[0,0],[1,0],[1,1]]},5]}"));
            fail("a non-object entry must throw");
        } catch (JSONException expected) {
            assertEquals(Arrays.asList("B", "C"), Arrays.asList(AreaRulesRepository.getAreaNames(js.application)));
            assertEquals(9, AreaRulesRepository.getSiteId(js.application));
        }
    }

    @Test
    public void frameParserChecksHeaderTypeBitsAndRecordLength() throws Exception {
        List<String> seen = new ArrayList<>();
        BlueIotPositionClient.PositionCallback callback = (tagId, x, y, z, battery) ->
                seen.add(tagId + " " + x + " " + y + " " + z + " " + battery);
        // The parser is a private instance method, invoked on a fresh client with a frame built by
        // the position server class.
        Method parse = BlueIotPositionClient.class.getDeclaredMethod(
                "handleBinaryMessage", byte[].class, BlueIotPositionClient.PositionCallback.class);
        parse.setAccessible(true);
        BlueIotPositionClient client = new BlueIotPositionClient();
        byte[] frame = PositionServer.positionFrame(42L, -1.0, 2.5, -2.0, 77);

        parse.invoke(client, frame, callback);
        assertEquals(Collections.singletonList("42 -1.0 2.5 -2.0 77"), seen);

        // Each corrupted copy changes one byte or cuts the frame short, and none of them may reach
        // the callback.
        byte[] wrongHeader = frame.clone();
        wrongHeader[1] = 0x5e;
        byte[] notNew = frame.clone();
        notNew[2] = 0x01;
        byte[] otherType = frame.clone();
        otherType[2] = (byte) 0x82;
        byte[] twoCountedOneSent = frame.clone();
        twoCountedOneSent[3] = 2;
        for (byte[] bad : new byte[][] {wrongHeader, notNew, otherType, Arrays.copyOf(frame, frame.length - 1),
                Arrays.copyOf(frame, 3)}) {
            parse.invoke(client, bad, callback);
        }
        // Raising the record count to 2 while sending one record still reports that record, which
        // brings the total to 2.
        parse.invoke(client, twoCountedOneSent, callback);
        assertEquals(2, seen.size());
    }

    @Test
    public void aLateFailureOfTheClosedSocketKeepsTheNewOne() throws Exception {
        positions = new PositionServer(Await.POSITION_PORT, "admin", "<BLUEIOT_PASSWORD>", Collections.emptyList(), 0);
        // Socket callbacks write this list while Await reads it on the test thread, hence a
        // copy-on-write list.
        List<String> seen = new CopyOnWriteArrayList<>();
        BlueIotPositionClient.PositionCallback callback = new BlueIotPositionClient.PositionCallback() {
            @Override
            public void onConnected() {
                seen.add("open");
            }

            @Override
            public void onError(String message) {
                seen.add("failed");
            }

            @Override
            public void onPosition(long tagId, double x, double y, double z, int battery) {
            }
        };
        BlueIotPositionClient client = new BlueIotPositionClient();
        Field socket = BlueIotPositionClient.class.getDeclaredField("webSocket");
        socket.setAccessible(true);
        client.connect(callback);
        Await.until(js, () -> seen.contains("open"));
        WebSocket old = (WebSocket) socket.get(client);
        client.disconnect();
        client.connect(callback);
        Object current = socket.get(client);
        // The stand-in never answers a close, so OkHttp cancels the old socket after a minute; here at once.
        old.cancel();
        // The old socket's late failure reaches onError, yet the field must still hold the socket
        // from the second connect.
        Await.until(js, () -> seen.contains("failed"));
        assertSame(current, socket.get(client));
        client.disconnect();
    }
}
