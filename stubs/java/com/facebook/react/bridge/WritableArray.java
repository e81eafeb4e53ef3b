// Stand-in for React Native (react-android needs its native libraries, built for Android devices).
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array for JavaScript: a plain Java list. */
public class WritableArray extends ReadableArray {
  WritableArray() {
    super(new ArrayList<>());
  }

  public void pushInt(int value) {
    values.add(value);
  }

  public void pushMap(WritableMap map) {
    values.add(map);
  }
}
