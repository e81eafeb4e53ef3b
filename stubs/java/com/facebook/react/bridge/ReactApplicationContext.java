// Stand-in for React Native (react-android needs its native libraries, built for Android devices).
package com.facebook.react.bridge;

import android.content.Context;

/** The context React Native hands to packages and modules. */
public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }
}
