/*
 * Calls the identity and biometric session methods of the native module through JavaScriptSide. A
 * biometric login returns an unsettled Result that js.fingerprint later settles with a passing or
 * failing scan.
 */
package com.norrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.provider.Settings;

import com.norrano.example.JavaScriptSide;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/** Identity session and biometric login, through InfotelNativeModule. */
@RunWith(RobolectricTestRunner.class)
public class SessionStoresTest {
    private final JavaScriptSide js = new JavaScriptSide(line -> { });

    @Test
    public void identitySessionIsSavedLoadedAndCleared() throws Exception {
        // The device id is the ANDROID_ID value with an "android-" prefix.
        Settings.Secure.putString(js.application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("android-a1b2c3", js.call("getIdentityDeviceId", "[]").value);
        assertNull(js.call("loadIdentitySession", "[]").value);
        // The argument array holds one string of JSON, and load returns that string unchanged.
        js.call("saveIdentitySession", "[\"{\\\"user\\\":\\\"mario\\\"}\"]");
        assertEquals("{\"user\":\"mario\"}", js.call("loadIdentitySession", "[]").value);
        js.call("clearIdentitySession", "[]");
        assertNull(js.call("loadIdentitySession", "[]").value);
    }

    @Test
    public void biometricLoginReturnsTheSavedSessionAfterAScan() throws Exception {
        // The padded username comes back trimmed, and the zero-padded device tag id stays a
        // string.
        assertEquals(true, js.call("saveBiometricSession", "[\" mario \", \"tok\", \"000000123456\"]").value);
        assertEquals(true, js.call("hasBiometricSession", "[]").value);
        JavaScriptSide.Result login = js.call("authenticateWithBiometrics", "[]");
        // The login waits for a scan, so its Result stays unsettled until the fingerprint call.
        assertFalse(login.settled);
        js.fingerprint(true);
        Map<?, ?> session = (Map<?, ?>) login.value;
        assertEquals("mario", session.get("username"));
        assertEquals("tok", session.get("token"));
        assertEquals("000000123456", session.get("deviceTagId"));
        // Clearing removes the saved session, so the has call then reports false.
        js.call("clearBiometricSession", "[]");
        assertEquals(false, js.call("hasBiometricSession", "[]").value);
    }

    @Test
    public void biometricLoginRejectsAFailedScanAnEmptyStoreAndAPhoneWithoutBiometrics() throws Exception {
        // With nothing saved, the login fails at once with biometric_empty.
        assertEquals("biometric_empty", js.call("authenticateWithBiometrics", "[]").code);
        js.call("saveBiometricSession", "[\"mario\", \"tok\", \"1\"]");
        JavaScriptSide.Result login = js.call("authenticateWithBiometrics", "[]");
        // A failing scan settles the pending login with biometric_error.
        js.fingerprint(false);
        assertEquals("biometric_error", login.code);

        js.call("clearBiometricSession", "[]");
        ShadowBiometricManager biometrics = Shadow.extract(js.application.getSystemService(BiometricManager.class));
        // Once the phone cannot authenticate, availability reports false with a reason. Saving
        // then returns false and keeps nothing, and login fails with biometric_unavailable.
        biometrics.setCanAuthenticate(false);
        Map<?, ?> availability = (Map<?, ?>) js.call("biometricAvailability", "[]").value;
        assertEquals(false, availability.get("available"));
        assertFalse(((String) availability.get("reason")).isEmpty());
        assertEquals(false, js.call("saveBiometricSession", "[\"mario\", \"tok\", \"1\"]").value);
        assertEquals(false, js.call("hasBiometricSession", "[]").value);
        assertEquals("biometric_unavailable", js.call("authenticateWithBiometrics", "[]").code);
        assertTrue(login.settled);
    }
}
