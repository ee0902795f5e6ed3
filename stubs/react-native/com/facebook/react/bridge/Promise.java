// Stands in for React Native's bridge (com.facebook.react.bridge.Promise), which cannot run on
// the JVM: only the members this project calls.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);
}
