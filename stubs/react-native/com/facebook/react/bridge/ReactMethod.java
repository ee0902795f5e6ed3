// Stands in for React Native's bridge (com.facebook.react.bridge.ReactMethod): marks the methods
// JavaScript may call. Kept at run time so the host can find them.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
}
