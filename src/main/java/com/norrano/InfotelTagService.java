/*
 * Foreground service that runs one tag session. START_TAG reads the tag id, BLE settings,
 * credentials and GPS interval from its intent, then starts advertising, GPS, the indoor position
 * client, rules sync, optional fall detection and the edge alarm hook, and flushes queued
 * telemetry. Every other action acts only while a session runs, except UPDATE_AUTH,
 * FLUSH_TELEMETRY and SILENCE_FALL. Network callbacks are posted through mainHandler, so their
 * updates land on the main thread with the rest of the state. After each command the service
 * broadcasts its whole state as TAG_STATUS, or stops itself when no session runs.
 */
package com.norrano;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Arrays;
import java.util.UUID;

/**
 * Runs the tag: takes the actions InfotelNativeModule sends and joins BLE advertising, GPS
 * telemetry, indoor positions, remote rules, fall detection and edge alarms. All state lives on
 * the main thread; callbacks from network threads are posted to it. Status goes back to the
 * module as TAG_STATUS broadcasts.
 */
public class InfotelTagService extends Service {
    private static final String TAG = "InfotelTagService";
    /**
     * onStartCommand strips this prefix, so a bare action name such as START_TAG matches as well.
     */
    private static final String ACTION_PREFIX = "com.norrano.action.";
    private static final String CHANNEL_TAG = "infotel_tag";
    private static final int TAG_NOTIFICATION_ID = 2101;
    /**
     * BlueIot positions carry no map, so the edge is told this one.
     */
    static final int BLUEIOT_MAP_ID = 1;
    /**
     * An acceleration magnitude at or above 2.5 g is taken as a fall impact.
     */
    static final double FALL_THRESHOLD = 2.5 * SensorManager.GRAVITY_EARTH;

    /**
     * Network callbacks are posted here so their updates run on the main thread with the other
     * state changes.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * True from the end of startTag's setup until stopTag; most actions and callbacks check it and
     * do nothing while it is false.
     */
    private boolean running;
    private long tagId;
    private int channel;
    private int frequency;
    private String frequencyLabel = "";
    /**
     * Credentials start empty, and readCredentials replaces each only when its extra is present.
     */
    private String serverBaseUrl = "";
    private String tokenHeader = "";
    private String authToken = "";
    private long gpsIntervalMs;

    private boolean advertising;
    private boolean bleOnline;
    private boolean gpsOnline;
    private boolean insideFloorplan;
    private boolean inRedZone;
    private String areaName = "";
    /**
     * Becomes GPS when a fix is used as the position; set back to INDOOR by any indoor position,
     * or by a fix inside the floorplan or while fallback is off.
     */
    private String mode = "INDOOR";
    /**
     * x, y, z of the last indoor position for this tag; while null, status broadcasts omit x, y
     * and z.
     */
    private double[] position;
    private Location lastLocation;
    private boolean serverOnline;
    private int queueSize;
    private String lastSend = "";
    private String lastError = "";

    /**
     * A non-null callback marks advertising as requested and not yet stopped or failed.
     */
    private AdvertiseCallback advertiseCallback;
    /**
     * A non-null listener marks GPS updates as requested.
     */
    private LocationListener locationListener;
    private BlueIotPositionClient positionClient;
    private SensorEventListener fallListener;
    /**
     * Whether the previous accelerometer sample was at or above the threshold.
     */
    private boolean inImpact;
    /**
     * Identify the latest fall so ACK_FALL can acknowledge it; null until a fall, and startTag
     * does not reset them.
     */
    private String lastFallEventId;
    private String lastFallTs;
    /**
     * Non-null while the tone or vibration is running, so startAlarmSignal does not start it twice
     * and silenceAlarm knows what to stop.
     */
    private ToneGenerator alarmTone;
    private Vibrator alarmVibrator;

    private final EdgeGpsWebSocketClient.TelemetryCallback telemetryCallback =
            (ok, pendingCount, lastSentAt, error) -> mainHandler.post(() -> {
                serverOnline = ok;
                queueSize = pendingCount;
                if (lastSentAt != null && !lastSentAt.isEmpty()) {
                    lastSend = lastSentAt;
                }
                lastError = error == null ? "" : error;
            });

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing action becomes the empty string and falls to the default
        // branch.
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        switch (action.replace(ACTION_PREFIX, "")) {
            case "START_TAG":
                startTag(intent);
                break;
            case "STOP_TAG":
                if (running) stopTag();
                break;
            case "START_BLE":
                if (running) startAdvertising();
                break;
            case "STOP_BLE":
                if (running) stopAdvertising();
                break;
            case "START_GPS":
                if (running) startGps();
                break;
            case "STOP_GPS":
                if (running) stopGps();
                break;
            case "UPDATE_GPS_INTERVAL":
                if (running) {
                    // The current interval stays when the extra is absent; GPS restarts only if it
                    // was on, since the interval is fixed when updates are requested.
                    gpsIntervalMs = intent.getLongExtra("gps_interval_ms", gpsIntervalMs);
                    if (locationListener != null) {
                        stopGps();
                        startGps();
                    }
                }
                break;
            case "UPDATE_AUTH":
                // Credentials are stored even without a session, so a later START_TAG that lacks
                // them keeps these values.
                readCredentials(intent);
                break;
            case "FLUSH_TELEMETRY":
                readCredentials(intent);
                // Uses the intent's credentials merged over the stored ones, and runs whether or
                // not a session is active.
                EdgeGpsWebSocketClient.flushQueueAsync(this, serverBaseUrl, tokenHeader, authToken, telemetryCallback);
                break;
            case "ACK_FALL":
                // Needs a fall seen by this instance; the acknowledgement carries that fall's id
                // and timestamp, then the local alarm stops.
                if (running && lastFallEventId != null) {
                    EdgeFallAlarmClient.sendFallAckAsync(
                            this, lastFallEventId, tagId, lastFallTs, serverBaseUrl, tokenHeader, authToken);
                    silenceAlarm();
                }
                break;
            case "SILENCE_FALL":
                silenceAlarm();
                break;
            default:
                Log.w(TAG, "Unknown action " + action);
        }
        // stopSelf(startId) stops the service only if no newer start has been delivered, so a
        // command arriving with no session, or STOP_TAG, ends the service.
        if (running) {
            broadcastStatus(statusText());
        } else {
            stopSelf(startId);
        }
        // After a kill the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases advertising, GPS, sensors, relay and alarm when the service is destroyed with a
        // session still running.
        if (running) stopTag();
        super.onDestroy();
    }

    private void startTag(Intent intent) {
        // A second START_TAG tears down the current session first, so the new settings replace the
        // old instead of leaving old listeners registered.
        if (running) stopTag();
        tagId = intent.getLongExtra("tag_id", 0L);
        // The notification names the tag, so it is built after the tag id is read.
        startForeground(TAG_NOTIFICATION_ID, buildNotification(tagId));
        // Defaults when extras are absent: channel 37, low-latency advertise mode, and GPS every
        // 1000 ms.
        channel = intent.getIntExtra("channel", 37);
        // Used unchanged as the AdvertiseSettings advertise mode, so it has to be one of the
        // ADVERTISE_MODE_ values.
        frequency = intent.getIntExtra("frequency", AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        frequencyLabel = intent.getStringExtra("ble_frequency_label");
        readCredentials(intent);
        gpsIntervalMs = intent.getLongExtra("gps_interval_ms", 1000L);
        // running is set before the subsystems start, because their callbacks ignore everything
        // while it is false.
        running = true;

        startAdvertising();
        startGps();
        positionClient = new BlueIotPositionClient();
        // These callbacks may run on a network thread, so each only posts to the main handler; the
        // battery level is not used.
        positionClient.connect(new BlueIotPositionClient.PositionCallback() {
            @Override
            public void onConnected() {
                mainHandler.post(() -> setBleOnline(true, null));
            }

            @Override
            public void onDisconnected() {
                mainHandler.post(() -> setBleOnline(false, null));
            }

            @Override
            public void onError(String message) {
                // A null message becomes a fixed error text, so last_error is never blank after an
                // error.
                mainHandler.post(() -> setBleOnline(false, message == null ? "BlueIot errore" : message));
            }

            @Override
            public void onPosition(long positionTagId, double x, double y, double z, int battery) {
                mainHandler.post(() -> onIndoorPosition(positionTagId, x, y, z));
            }
        });
        EdgeRulesSyncClient.syncAsync(this);
        // Fall detection stays off unless the extra is true.
        if (intent.getBooleanExtra("fall_detection_enabled", false)) startFallDetection();
        // Edge alarms for this tag id come here; one arriving after the tag stopped is dropped,
        // otherwise it starts the alarm signal and broadcasts the alarm mode as status text.
        EdgeGpsWebSocketClient.setAlarmContext(tagId, alarmMode -> mainHandler.post(() -> {
            if (!running) return;
            startAlarmSignal();
            broadcastStatus("Allarme " + alarmMode);
        }));
        // Opens the relay, so edge alarms arrive, and sends what an earlier run left queued.
        EdgeGpsWebSocketClient.flushQueueAsync(this, serverBaseUrl, tokenHeader, authToken, telemetryCallback);
    }

    private void stopTag() {
        stopAdvertising();
        stopGps();
        if (positionClient != null) {
            positionClient.disconnect();
            positionClient = null;
        }
        stopFallDetection();
        silenceAlarm();
        // Detaches this session from edge alarms before the relay is closed.
        EdgeGpsWebSocketClient.setAlarmContext(0L, null);
        EdgeGpsWebSocketClient.disconnect();
        // running goes false after teardown and before the final broadcast, so that broadcast
        // carries Tag fermo with the online flags cleared.
        running = false;
        bleOnline = false;
        gpsOnline = false;
        broadcastStatus("Tag fermo");
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    private void readCredentials(Intent intent) {
        // A missing extra keeps the previous value, while an empty string present in the intent
        // replaces it.
        serverBaseUrl = valueOr(intent.getStringExtra("server_base_url"), serverBaseUrl);
        tokenHeader = valueOr(intent.getStringExtra("token_header"), tokenHeader);
        authToken = valueOr(intent.getStringExtra("auth_token"), authToken);
    }

    private static String valueOr(String value, String fallback) {
        return value == null ? fallback : value;
    }

    private Notification buildNotification(long notifiedTagId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 (O); on older versions the channel id given to the
        // builder is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_TAG, "Tag Infotel", NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_TAG)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("Tag Infotel attivo")
                .setContentText("Tag " + notifiedTagId)
                .setOngoing(true)
                .build();
    }

    // --- BLE advertising ---

    private void startAdvertising() {
        // Repeated START_BLE does nothing while a callback is held.
        if (advertiseCallback != null) return;
        BluetoothLeAdvertiser advertiser = advertiser();
        if (advertiser == null) {
            // Without an advertiser the tag still runs, and the reason shows only in last_error.
            lastError = "Bluetooth LE non disponibile";
            return;
        }
        // The first two returned bytes are read as the company id just below, so at least two
        // bytes are needed.
        byte[] data = BleAdvertisePayloadFactory.createManufacturerData(tagId, channel);
        // The first two bytes are the company identifier, little-endian; the stack puts it on air
        // ahead of the rest.
        int companyId = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
        // Not connectable and timeout 0, so advertising continues until stopAdvertising.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(frequency)
                .setConnectable(false)
                .setTimeout(0)
                .build();
        // Only the bytes after the company id become the payload; e.g. data {0x34, 0x12, a, b}
        // gives company 0x1234 and payload {a, b}.
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .addManufacturerData(companyId, Arrays.copyOfRange(data, 2, data.length))
                .build();
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                advertising = true;
            }

            @Override
            public void onStartFailure(int errorCode) {
                // A failed start clears the callback so a later START_BLE can try again.
                advertising = false;
                advertiseCallback = null;
                lastError = "Advertising BLE fallito " + errorCode;
            }
        };
        try {
            advertiser.startAdvertising(settings, advertiseData, advertiseCallback);
            // advertising is set as soon as the call returns, before onStartSuccess;
            // onStartFailure clears it if the start is refused.
            advertising = true;
        } catch (SecurityException error) {
            // A refused permission clears the callback so a later start can try again.
            advertiseCallback = null;
            lastError = "Permesso Bluetooth non concesso";
        }
    }

    private void stopAdvertising() {
        // The callback is taken and the flags cleared first, so state resets even when there is no
        // advertiser or the stop is refused.
        AdvertiseCallback current = advertiseCallback;
        advertiseCallback = null;
        advertising = false;
        BluetoothLeAdvertiser advertiser = advertiser();
        if (current == null || advertiser == null) return;
        try {
            advertiser.stopAdvertising(current);
        } catch (SecurityException error) {
            lastError = "Permesso Bluetooth non concesso";
        }
    }

    private BluetoothLeAdvertiser advertiser() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter == null ? null : adapter.getBluetoothLeAdvertiser();
    }

    // --- GPS ---

    private void startGps() {
        // Updates are already requested when a listener is held.
        if (locationListener != null) return;
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return;
        LocationListener listener = this::onGpsFix;
        try {
            // gpsIntervalMs is the minimum time between updates and 0f the minimum distance, so
            // fixes arrive whether or not the phone moves.
            manager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, gpsIntervalMs, 0f, listener, Looper.getMainLooper());
            // The listener is kept only after a successful request, so a failure leaves startGps
            // free to retry.
            locationListener = listener;
        } catch (SecurityException | IllegalArgumentException error) {
            lastError = "GPS non disponibile: " + error.getMessage();
        }
    }

    private void stopGps() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationListener != null && manager != null) {
            manager.removeUpdates(locationListener);
        }
        locationListener = null;
        gpsOnline = false;
    }

    private void onGpsFix(Location location) {
        if (!running) return;
        lastLocation = location;
        gpsOnline = true;
        // A fix drives the position only with fallback on and the last indoor position outside
        // every area; before any indoor position insideFloorplan is false, so fixes are used.
        // Inside an area a fix still updates lastLocation and gpsOnline, but nothing is sent.
        if (AreaRulesRepository.isGpsFallbackEnabled(this) && !insideFloorplan) {
            mode = "GPS";
            EdgeGpsWebSocketClient.enqueueTelemetryAsync(this, tagId, channel, frequencyLabel, advertising,
                    location, serverBaseUrl, tokenHeader, authToken, telemetryCallback);
        } else {
            mode = "INDOOR";
        }
        broadcastStatus(statusText());
    }

    // --- Indoor positions ---

    private void setBleOnline(boolean online, String error) {
        // Reports from the position client that land after stopTag are dropped.
        if (!running) return;
        bleOnline = online;
        if (error != null) lastError = error;
        broadcastStatus(statusText());
    }

    private void onIndoorPosition(long positionTagId, double x, double y, double z) {
        // Positions for other tags, and any arriving after stopTag, are ignored.
        if (!running || positionTagId != tagId) return;
        // A null area means the point lies outside every area: the name is empty, insideFloorplan
        // and inRedZone are false, yet the position is still sent to the edge with BLUEIOT_MAP_ID.
        IndoorArea area = AreaRulesRepository.findArea(this, x, y);
        position = new double[] {x, y, z};
        areaName = area == null ? "" : area.name;
        insideFloorplan = area != null;
        // Red status comes from the area's name in AreaSettingsStore and sets the status text.
        inRedZone = area != null && AreaSettingsStore.isRedArea(this, area.name);
        mode = "INDOOR";
        EdgeGpsWebSocketClient.sendBlePositionAsync(this, tagId, channel, frequencyLabel, advertising,
                x, y, z, BLUEIOT_MAP_ID, serverBaseUrl, tokenHeader, authToken, telemetryCallback);
        broadcastStatus(statusText());
    }

    // --- Fall detection and alarm signal ---

    private void startFallDetection() {
        SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer, fall detection stays off and only last_error says so.
        if (accelerometer == null) {
            lastError = "Accelerometro non disponibile";
            return;
        }
        fallListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Example: (0, 0, 9.81) at rest gives 9.81, below about 24.5; (20, 15, 5) gives
                // sqrt(650), about 25.5, which counts as an impact.
                double magnitude = Math.sqrt(event.values[0] * event.values[0]
                        + event.values[1] * event.values[1]
                        + event.values[2] * event.values[2]);
                // One impact spans several samples; only its first one counts as a fall.
                boolean impact = magnitude >= FALL_THRESHOLD;
                if (impact && !inImpact) onFall(magnitude);
                // Updated after the check, so another fall needs a sample below the threshold
                // first.
                inImpact = impact;
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        manager.registerListener(fallListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    private void stopFallDetection() {
        SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (fallListener != null && manager != null) {
            manager.unregisterListener(fallListener);
        }
        fallListener = null;
        // Resetting lets the first impact after a restart count.
        inImpact = false;
    }

    private void onFall(double magnitude) {
        if (!running) return;
        // A new id for each fall; ACK_FALL later acknowledges only the latest one.
        lastFallEventId = UUID.randomUUID().toString();
        lastFallTs = EdgeGpsWebSocketClient.isoTimestamp(System.currentTimeMillis());
        // The broadcast is limited to this package and carries the tag id as a string, the
        // timestamp, the magnitude and the event id.
        Intent fall = new Intent(ACTION_PREFIX + "FALL_DETECTED");
        fall.setPackage(getPackageName());
        fall.putExtra("tagId", String.valueOf(tagId));
        fall.putExtra("ts", lastFallTs);
        fall.putExtra("magnitude", magnitude);
        fall.putExtra("eventId", lastFallEventId);
        sendBroadcast(fall);
        // The fall goes out twice on the network: as a fall alarm, and through the telemetry relay
        // with the last GPS fix, which is null if no fix has arrived.
        EdgeFallAlarmClient.sendFallAlarmAsync(
                this, lastFallEventId, tagId, lastFallTs, magnitude, serverBaseUrl, tokenHeader, authToken);
        EdgeGpsWebSocketClient.sendFallAsync(this, lastFallEventId, lastFallTs, magnitude, lastLocation,
                serverBaseUrl, tokenHeader, authToken, telemetryCallback);
        startAlarmSignal();
        broadcastStatus("Caduta rilevata");
    }

    private void startAlarmSignal() {
        // Each signal starts only when its rule switch is on and it is not already running, so
        // repeated alarms do not stack.
        if (AreaRulesRepository.isAlarmEnabled(this) && alarmTone == null) {
            alarmTone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            alarmTone.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK);
        }
        if (AreaRulesRepository.isVibrationEnabled(this) && alarmVibrator == null) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Repeats from index 0 until cancelled.
                vibrator.vibrate(VibrationEffect.createWaveform(new long[] {0L, 800L, 400L}, 0));
                // Kept only when a vibrator exists, so silenceAlarm cancels only what was started.
                alarmVibrator = vibrator;
            }
        }
    }

    private void silenceAlarm() {
        if (alarmTone != null) {
            alarmTone.stopTone();
            // Once released the generator cannot be reused, so the next alarm builds a new one.
            alarmTone.release();
            alarmTone = null;
        }
        if (alarmVibrator != null) {
            alarmVibrator.cancel();
            alarmVibrator = null;
        }
    }

    // --- Status ---

    private String statusText() {
        // Red zone takes priority over mode; e.g. in red area A the text is Zona rossa: A.
        if (inRedZone) return "Zona rossa: " + areaName;
        return "GPS".equals(mode) ? "Tag attivo, posizione GPS" : "Tag attivo";
    }

    private void broadcastStatus(String statusText) {
        // Sends the full state every time, so a receiver needs only the latest broadcast; x, y, z
        // and lat, lon, accuracy are left out until an indoor position or a GPS fix exists.
        Intent status = new Intent(ACTION_PREFIX + "TAG_STATUS");
        status.setPackage(getPackageName());
        status.putExtra("status_text", statusText);
        status.putExtra("mode", mode);
        status.putExtra("area_name", areaName);
        status.putExtra("tag_id", tagId);
        status.putExtra("in_red_zone", inRedZone);
        status.putExtra("inside_floorplan", insideFloorplan);
        status.putExtra("advertising", advertising);
        status.putExtra("ble_online", bleOnline);
        status.putExtra("gps_online", gpsOnline);
        if (position != null) {
            status.putExtra("x", position[0]);
            status.putExtra("y", position[1]);
            status.putExtra("z", position[2]);
        }
        if (lastLocation != null) {
            status.putExtra("lat", lastLocation.getLatitude());
            status.putExtra("lon", lastLocation.getLongitude());
            status.putExtra("accuracy", lastLocation.getAccuracy());
        }
        status.putExtra("server_online", serverOnline);
        status.putExtra("queue_size", queueSize);
        status.putExtra("last_send", lastSend);
        status.putExtra("last_error", lastError);
        sendBroadcast(status);
    }
}
