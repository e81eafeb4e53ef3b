// Stand-in for React Native (react-android needs its native libraries, built for Android devices).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** An array from JavaScript: a plain Java list. */
public class ReadableArray {
  protected final List<Object> values;

  public ReadableArray(List<Object> values) {
    this.values = values;
  }

  public int size() {
    return values.size();
  }

  public int getInt(int index) {
    return ((Number) values.get(index)).intValue();
  }

  public ArrayList<Object> toArrayList() {
    return new ArrayList<>(values);
  }
}
