// Stands in for React Native (com.facebook.react.modules.core.DeviceEventManagerModule): only the
// emitter interface that modules use to send events to JavaScript.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
