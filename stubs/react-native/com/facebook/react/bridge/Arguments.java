// Stands in for React Native's bridge (com.facebook.react.bridge.Arguments), whose native maps
// need React Native's Android libraries.
package com.facebook.react.bridge;

public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new WritableMap();
    }
}
