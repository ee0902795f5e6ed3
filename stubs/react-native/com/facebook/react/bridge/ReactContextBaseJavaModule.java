// Stands in for React Native's bridge (com.facebook.react.bridge.ReactContextBaseJavaModule).
package com.facebook.react.bridge;

import android.app.Activity;

/**
 * Keeps the context and reads the current activity from it; unlike React Native's class, this stub
 * has no getReactApplicationContext().
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        reactApplicationContext = reactContext;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void onCatalystInstanceDestroy() {
    }

    protected final Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }
}
