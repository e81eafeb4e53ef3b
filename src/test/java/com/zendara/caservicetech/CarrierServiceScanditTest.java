/*
 * Checks the CarrierServiceScandit module as ServiceTechReactPackage creates it, with
 * ShadowFeedCamera in place of the camera. The first test installs CameraFeed, shows it a QR
 * image, resumes an activity on the context, calls scan and pumps the main looper until the shared
 * promise settles, then checks the resolved text and the last toast. The second calls scan on a
 * context with no current activity and expects an immediate rejection.
 */
package com.zendara.caservicetech;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.camera.ShadowFeedCamera;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.zendara.caservicetech.host.CameraFeed;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFeedCamera.class)
public class CarrierServiceScanditTest {
  /**
   * Thread-safe, so an outcome recorded off the test thread is seen by the polling loop.
   */
  private final List<String> settled = new CopyOnWriteArrayList<>();
  private final Promise promise = new Promise() {
    @Override
    public void resolve(Object value) {
      settled.add("resolve " + value);
    }

    @Override
    public void reject(String code, String message) {
      // Only the code is kept, so assertions compare "reject CODE" and ignore the message.
      settled.add("reject " + code);
    }
  };

  private static CarrierServiceScandit module(ReactApplicationContext context) {
    for (NativeModule m : new ServiceTechReactPackage().createNativeModules(context)) {
      if (m.getName().equals("CarrierServiceScandit")) {
        return (CarrierServiceScandit) m;
      }
    }
    return null;
  }

  @Test
  public void scanResolvesWithTheQrCodesTextAndShowsTheTestLicence() throws Exception {
    CameraFeed.install();
    CameraFeed.show(new File("examples/qr.png"));
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());

    module(context).scan("app-key", promise);
    // Up to 2000 rounds of 10 ms looper time plus a 10 ms sleep, about 20 s at most; the loop
    // stops as soon as anything has settled.
    for (int i = 0; i < 2000 && settled.isEmpty(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    }

    assertEquals(List.of("resolve SVC-100 lock box 1000001"), settled);
    assertEquals("Scandit SDK test license. Requires internet access.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void scanRejectsWithoutACurrentActivity() {
    module(new ReactApplicationContext(RuntimeEnvironment.getApplication())).scan("app-key", promise);

    assertEquals(List.of("reject E_NO_ACTIVITY"), settled);
  }
}
