/*
 * Calls the native module by method name through JavaScriptSide with a JSON argument array, and
 * checks each Result's value or error code. Robolectric shadows stand in for permissions,
 * recording, media playback, notifications, location, clipboard and broadcasts. Numbers come back
 * as Double here, which is why times, tag ids and durations are compared as doubles.
 */
package com.norrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;

import com.norrano.example.JavaScriptSide;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What InfotelNativeModule does by itself, called as JavaScript calls it. */
@RunWith(RobolectricTestRunner.class)
public class InfotelNativeModuleTest {
    private final JavaScriptSide js = new JavaScriptSide(line -> { });

    @Test
    public void payloadPreviewTakesDecimalAndHexTagIdsAndRejectsBadOnes() throws Exception {
        // "0x1A" and "26" are the same id, so the hex and decimal forms must give the same 27-byte
        // payload.
        String hex = (String) js.call("payloadHex", "[\"0x1A\"]").value;
        assertEquals(hex, js.call("payloadHex", "[\"26\"]").value);
        assertTrue(hex.startsWith("05 2b 1a 00 00 00 00 00 03 53 33"));
        assertEquals(27, hex.split(" ").length);
        // Channels 38 and 39 give different byte runs for the same tag.
        assertTrue(((String) js.call("payloadHexForChannel", "[\"26\", 38]").value).contains(" 00 02 ef f0 c7"));
        assertTrue(((String) js.call("payloadHexForChannel", "[\"26\", 39]").value).contains(" 00 00 7b 4e cd"));
        // Rejected are hex digits without a prefix, a bare prefix, a negative value, and 2^48
        // written both in decimal and in hex.
        for (String bad : new String[] {"12ab", "0x", "-5", "281474976710656", "0x1000000000000"}) {
            assertEquals(bad, "invalid_tag", js.call("payloadHex", "[\"" + bad + "\"]").code);
        }
    }

    @Test
    public void deviceTagIdIsTwelveDigitsAndStable() throws Exception {
        // The id has twelve digits, and a second call returns the same id rather than a new one.
        String tagId = (String) js.call("getOrCreateDeviceTagId", "[]").value;
        assertTrue(tagId.matches("[0-9]{12}"));
        assertEquals(tagId, js.call("getOrCreateDeviceTagId", "[]").value);
    }

    @Test
    public void voiceRecordingStartsStopsAndCancels() throws Exception {
        String uri = (String) js.call("startVoiceRecording", "[]").value;
        assertTrue(uri.startsWith("file://" + js.application.getCacheDir().getAbsolutePath()));
        Map<?, ?> stopped = (Map<?, ?>) js.call("stopVoiceRecording", "[]").value;
        assertEquals(uri, stopped.get("uri"));
        assertEquals(uri.substring(7), stopped.get("path"));
        assertEquals("audio/mp4", stopped.get("mime"));
        assertTrue((Double) stopped.get("durationMs") >= 0);
        // A second stop, with nothing recording, fails with record_stop.
        assertEquals("record_stop", js.call("stopVoiceRecording", "[]").code);

        File cancelled = new File(((String) js.call("startVoiceRecording", "[]").value).substring(7));
        // The test creates the file itself, so the cancel can be seen deleting it.
        assertTrue(cancelled.createNewFile());
        assertEquals(true, js.call("cancelVoiceRecording", "[]").value);
        assertFalse(cancelled.exists());

        // With microphone permission denied, start fails with mic_permission.
        shadowOf(js.application).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("mic_permission", js.call("startVoiceRecording", "[]").code);
    }

    @Test
    public void voicePlaybackPlaysFilesAndUrlsAndStops() throws Exception {
        String path = new File(js.application.getCacheDir(), "note.m4a").getAbsolutePath();
        String url = "http://127.0.0.1:18781/voice/1.m4a";
        // Robolectric's player only knows sources registered with media info, so the unregistered
        // path in the last call yields the "play" error code.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));

        assertEquals(true, js.call("playVoiceFile", "[\"file://" + path + "\"]").value);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        assertEquals(true, js.call("playVoiceFile", "[\"" + path + "\"]").value);
        // The URL plays with a second "bearer abc" argument, and the player's source is that URL.
        assertEquals(true, js.call("playVoiceUrl", "[\"" + url + "\", \"bearer abc\"]").value);
        assertEquals(url, shadowOf(player()).getSourceUri().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        // Stopping clears the module's voicePlayer field.
        assertEquals(true, js.call("stopVoicePlayback", "[]").value);
        assertNull(player());

        assertEquals("play", js.call("playVoiceFile", "[\"/no/such/source.m4a\"]").code);
    }

    @Test
    public void chatNotificationPostsOnTheChatChannelWithFallbacks() throws Exception {
        // A blank title and empty text fall back to fixed wording, posted as notification 2201 on
        // the infotel_chat channel.
        assertEquals(true, js.call("showChatNotification", "[\" \", \"\"]").value);
        NotificationManager manager = (NotificationManager) js.application.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(2201);
        assertEquals("infotel_chat", notification.getChannelId());
        assertEquals("Chat piattaforma", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nuovo messaggio", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, shadowOf(manager).size());

        // Without the notification permission the call returns false rather than an error code.
        shadowOf(js.application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(false, js.call("showChatNotification", "[\"a\", \"b\"]").value);
    }

    @Test
    public void lastKnownLocationIsTheNewerFixOrNull() throws Exception {
        // With no fixes the result is null. With both fixes, the network fix at time 1500 beats
        // the GPS fix at 1000.
        assertNull(js.call("getLastKnownLocation", "[]").value);
        LocationManager manager = (LocationManager) js.application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 45.0, 1000));
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 46.0, 1500));
        Map<?, ?> location = (Map<?, ?>) js.call("getLastKnownLocation", "[]").value;
        assertEquals(46.0, location.get("lat"));
        assertEquals(1500.0, location.get("time"));

        // Denying both location permissions makes the result null even though fixes exist.
        shadowOf(js.application).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(js.call("getLastKnownLocation", "[]").value);
    }

    @Test
    public void copyToClipboardPutsThePrimaryClip() throws Exception {
        assertEquals(true, js.call("copyToClipboard", "[\"tag 123456\"]").value);
        ClipboardManager clipboard = (ClipboardManager) js.application.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("tag 123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void broadcastsReachJavaScriptAsEventsUntilDestroy() throws Exception {
        js.call("addListener", "[\"InfotelStatus\"]");
        // A long tag id and a float accuracy come back as 7.0 and 4.0.
        Intent status = new Intent("com.norrano.action.TAG_STATUS").putExtra("tag_id", 7L).putExtra("accuracy", 4f);
        assertEquals(1, shadowOf(js.application).getReceiversForIntent(status).size());
        js.application.sendBroadcast(status);
        js.application.sendBroadcast(new Intent("com.norrano.action.HTTP_LOG").putExtra("url", "http://edge"));
        js.application.sendBroadcast(new Intent("com.norrano.action.FALL_DETECTED")
                .putExtra("tagId", "7").putExtra("magnitude", 30.5).putExtra("eventId", "e1"));
        // The broadcasts reach the module only once the looper runs.
        js.runLooper();

        // All three events are recorded, though only InfotelStatus was passed to addListener.
        assertEquals(3, js.events.size());
        Map<String, Object> statusEvent = js.events.get(0).data;
        assertEquals("InfotelStatus", js.events.get(0).name);
        assertEquals(7.0, statusEvent.get("tagId"));
        assertEquals(4.0, statusEvent.get("accuracy"));
        // Fields missing from the intent are left out, except insideFloorplan, which defaults to
        // true. The HTTP log likewise gets POST as its method.
        assertEquals(true, statusEvent.get("insideFloorplan"));
        assertFalse(statusEvent.containsKey("x") || statusEvent.containsKey("lat") || statusEvent.containsKey("regId"));
        Map<String, Object> httpEvent = js.events.get(1).data;
        assertEquals("InfotelHttpLog", js.events.get(1).name);
        assertEquals("POST", httpEvent.get("method"));
        assertFalse(httpEvent.containsKey("statusCode") || httpEvent.containsKey("durationMs"));
        assertEquals("InfotelFallDetected", js.events.get(2).name);
        assertEquals("7", js.events.get(2).data.get("tagId"));
        assertEquals(30.5, js.events.get(2).data.get("magnitude"));

        // After destroy the module no longer turns broadcasts into events, so the count stays 3.
        js.module.onCatalystInstanceDestroy();
        js.application.sendBroadcast(status);
        js.runLooper();
        assertEquals(3, js.events.size());
    }

    /**
     * Reads the module's private voicePlayer field by reflection.
     */
    private MediaPlayer player() throws Exception {
        Field field = js.module.getClass().getDeclaredField("voicePlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(js.module);
    }

    /**
     * Builds a fix with a fixed longitude, so only the latitude and time differ between providers.
     */
    private static Location fix(String provider, double lat, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(9.0);
        location.setTime(time);
        return location;
    }
}
