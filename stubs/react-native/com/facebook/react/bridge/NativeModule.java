// Stands in for React Native's bridge (com.facebook.react.bridge.NativeModule).
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void initialize();

    void onCatalystInstanceDestroy();
}
