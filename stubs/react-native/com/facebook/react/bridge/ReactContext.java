// Stands in for React Native's bridge (com.facebook.react.bridge.ReactContext): a Context wrapper
// whose device event emitter hands each event to whatever plays the JavaScript side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactContext extends ContextWrapper {
    private DeviceEventManagerModule.RCTDeviceEventEmitter javaScriptSide = (eventName, data) -> { };
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** Set by whatever plays the JavaScript side, to receive the emitted events. */
    public void setJavaScriptSide(DeviceEventManagerModule.RCTDeviceEventEmitter javaScriptSide) {
        this.javaScriptSide = javaScriptSide;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public <T> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(javaScriptSide);
    }
}
