/*
 * Hosts InfotelNativeModule inside Robolectric. The constructor routes emitted events into a list
 * and the printer, builds the first module of InfotelNativePackage, grants the manifest
 * permissions and prepares an accelerometer, GPS, enrolled biometrics and a resumed
 * FragmentActivity. call() finds a @ReactMethod by reflection, converts JSON arguments by
 * parameter type and passes a Result wherever a Promise is expected. Every input method ends in
 * runLooper(), which drains the main looper and then each service intent the module started,
 * creating, restarting or destroying InfotelTagService as intents and stopSelf require. destroy()
 * ends the session.
 */
package com.norrano.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.biometrics.BiometricManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.norrano.InfotelNativePackage;
import com.norrano.InfotelTagService;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSensor;

/**
 * Plays React Native's and JavaScript's part on Robolectric (the Android host): builds the modules
 * through InfotelNativePackage, calls their @ReactMethod methods with JSON arguments, runs the
 * intents they send through InfotelTagService as Android would, and feeds the phone's parts.
 * It holds no logic of the app itself.
 */
public final class JavaScriptSide {
    /** One event emitted to JavaScript. */
    public static final class Event {
        /**
         * data is the emitted WritableMap converted to a HashMap at emit time, so later changes to
         * the map do not show here.
         */
        public final String name;
        public final Map<String, Object> data;

        Event(String name, Map<String, Object> data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    /** A JavaScript promise: settled once, with a value or a rejection code. */
    public static final class Result implements Promise {
        /**
         * Set by either resolve or reject; ExampleHost checks it after each step to report
         * promises that settle late.
         */
        public boolean settled;
        /** The method takes no promise, so nothing comes back. */
        public boolean noPromise = true;
        public Object value;
        public String code;
        public String message;

        @Override
        public void resolve(Object resolved) {
            settled = true;
            // A WritableMap is flattened to a HashMap so toString prints its contents; any other
            // value is kept as given.
            value = resolved instanceof WritableMap ? ((WritableMap) resolved).toHashMap() : resolved;
        }

        @Override
        public void reject(String rejectCode, String rejectMessage) {
            settled = true;
            code = rejectCode;
            message = rejectMessage;
        }

        @Override
        public void reject(String rejectCode, String rejectMessage, Throwable throwable) {
            // The throwable's toString is folded into the message so one printed line shows both.
            reject(rejectCode, rejectMessage + " (" + throwable + ")");
        }

        @Override
        public String toString() {
            // Checked in this order: a promise-less call prints done, an open promise prints
            // pending, and for a settled one a non-null code is what marks a rejection.
            if (noPromise) return "done";
            if (!settled) return "pending";
            return code == null ? "resolved " + value : "rejected " + code + ": " + message;
        }
    }

    /**
     * Granted to the application in the constructor, so permission checks made against this
     * application see them as granted.
     */
    public static final String[] MANIFEST_PERMISSIONS = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.VIBRATE,
        Manifest.permission.USE_BIOMETRIC,
    };

    public final Application application = RuntimeEnvironment.getApplication();
    public final ReactApplicationContext reactContext = new ReactApplicationContext(application);
    public final List<Event> events = new ArrayList<>();
    /**
     * The first NativeModule the package creates; call() reflects on its concrete class.
     */
    public final NativeModule module;
    public final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Consumer<String> out;
    /**
     * Null until the first started-service intent arrives, and null again once the service stops
     * itself or destroy() runs.
     */
    private ServiceController<InfotelTagService> service;
    /**
     * Incremented for every intent delivered and passed as its start id.
     */
    private int startId;

    public JavaScriptSide(Consumer<String> out) {
        this.out = out;
        // Every event the module emits arrives here: it is stored in events and printed with an
        // event prefix; the payload is cast to WritableMap.
        reactContext.setJavaScriptSide((name, data) -> {
            Event event = new Event(name, ((WritableMap) data).toHashMap());
            events.add(event);
            out.accept("event " + event);
        });
        // get(0) takes the single module InfotelNativePackage returns, and initialize() runs
        // before any call reaches it.
        module = new InfotelNativePackage().createNativeModules(reactContext).get(0);
        module.initialize();
        shadowOf(application).grantPermissions(MANIFEST_PERMISSIONS);
        // The phone: an accelerometer, GPS on, enrolled biometrics, and React Native's activity.
        shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowBiometricManager biometrics = Shadow.extract(application.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        // setup() takes the activity through its lifecycle to resumed before it becomes the
        // current activity.
        reactContext.setCurrentActivity(Robolectric.buildActivity(FragmentActivity.class).setup().get());
    }

    /** Calls a @ReactMethod as JavaScript does, arguments given as a JSON array. */
    public Result call(String methodName, String jsonArguments) throws Exception {
        // The JSON is parsed first, so malformed arguments throw before any method lookup.
        JSONArray arguments = new JSONArray(jsonArguments);
        Result result = new Result();
        // The first public method with this name and @ReactMethod is used; overloads are not told
        // apart by argument count.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // JSON index i is read for parameter i, so a Promise still occupies an index: for
                // (String user, Promise p) only the array's first element is read, and a Promise
                // never reads the array.
                if (types[i] == Promise.class) {
                    values[i] = result;
                    result.noPromise = false;
                }
                else if (types[i] == int.class) values[i] = arguments.getInt(i);
                else if (types[i] == double.class) values[i] = arguments.getDouble(i);
                else if (types[i] == boolean.class) values[i] = arguments.getBoolean(i);
                else values[i] = arguments.isNull(i) ? null : arguments.getString(i);
            }
            // An exception thrown by the method arrives wrapped in InvocationTargetException and
            // ends the script.
            method.invoke(module, values);
            // Work the method posted or service intents it sent run before the result returns; a
            // promise settled only by later network callbacks still reads pending.
            runLooper();
            return result;
        }
        throw new IllegalArgumentException("No @ReactMethod " + methodName);
    }

    public void gpsFix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // The fix is stamped with both the wall clock and elapsed realtime, the two times a
        // provider's fix carries.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to listeners registered with the shadow LocationManager; runLooper then
        // runs what they posted to the main looper.
        shadowOf(locationManager()).simulateLocation(location);
        runLooper();
    }

    public void accelerometer(float x, float y, float z) {
        SensorManager sensors = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        // Reaches every listener registered for this sensor, with x, y and z as event values 0, 1
        // and 2.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
        runLooper();
    }

    public void fingerprint(boolean matches) {
        // Completes the biometric session currently shown, either successfully or with the given
        // error code and message, then lets the callbacks run.
        if (matches) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Impronta non riconosciuta");
        }
        runLooper();
    }

    /** Lets the main looper run for a while, as the phone would, so network callbacks land. */
    public void waitMs(long millis) throws InterruptedException {
        // The deadline uses real time because network threads run on the real clock; each pass
        // sleeps 20 ms for them and advances the looper clock 20 ms so delayed posts fall due, and
        // waitMs(0) still makes one pass.
        long deadline = System.currentTimeMillis() + millis;
        do {
            runLooper();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < deadline);
        // A last drain runs whatever the final sleep let arrive.
        runLooper();
    }

    public InfotelTagService service() {
        // Null when no service instance is alive.
        return service == null ? null : service.get();
    }

    /** Runs the main looper and every intent sent to the service, as Android would. */
    public void runLooper() {
        ShadowApplication shadowApplication = shadowOf(application);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes each intent as it is taken, so every startService call is
        // delivered once, including calls made while an earlier intent was handled.
        while ((intent = shadowApplication.getNextStartedService()) != null) {
            // The service is created only on first need, then each intent reaches it through
            // startCommand with a new start id.
            if (service == null) service = Robolectric.buildService(InfotelTagService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            // A service that stopped itself is destroyed so the next intent creates a fresh
            // instance.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            // Work the service posted while handling this intent runs before the next intent is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void destroy() {
        // Tells the module its React instance is gone, then destroys any live service so its
        // onDestroy runs.
        module.onCatalystInstanceDestroy();
        if (service != null) service.destroy();
        service = null;
    }

    private LocationManager locationManager() {
        return (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    }
}
