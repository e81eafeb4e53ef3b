// Stand-in for React Native (react-android needs its native libraries, built for Android devices).
package com.facebook.react.uimanager;

/** A native view type a package may offer; this app's package offers none. */
public abstract class ViewManager {
}
