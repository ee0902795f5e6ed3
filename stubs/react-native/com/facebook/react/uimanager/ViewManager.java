// Stands in for React Native (com.facebook.react.uimanager.ViewManager): named by ReactPackage only.
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {
}
