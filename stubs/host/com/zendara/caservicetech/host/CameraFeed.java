// Stand-in for what the device's camera sees. install() gives the device a
// back camera with a torch and a front camera without a flash, as on a phone; show(PNG) shows the
// cameras that image from then on, as a phone held upright sees it: every 100 ms it goes to the
// previewing camera as a frame, turned to the camera's orientation, on the looper of the thread that
// opened the camera, through app.camera.ShadowFeedCamera (which must be among the Robolectric
// config's shadows).
package com.zendara.caservicetech.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import app.camera.ShadowFeedCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowCamera;

public final class CameraFeed {
  /** Time between two frames. */
  private static final long FRAME_MS = 100;

  private static byte[] luminance;
  private static int width;
  private static int height;
  private static Thread feeder;

  private CameraFeed() {}

  /**
   * The device's cameras: a back camera (id 0) with a torch and a front camera (id 1). They see
   * nothing until an image is shown.
   */
  public static synchronized void install() {
    luminance = null;
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    back.orientation = 90;
    ShadowCamera.addCameraInfo(0, back);
    ShadowFeedCamera.setFlashModes(0, "off", "torch");
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    front.orientation = 270;
    ShadowCamera.addCameraInfo(1, front);
    ShadowFeedCamera.setFlashModes(1);
  }

  /** From now on the cameras see this image (PNG) in grey levels, transparency as white. */
  public static synchronized void show(File png) throws IOException {
    System.setProperty("java.awt.headless", "true");
    BufferedImage image = ImageIO.read(png);
    if (image == null) {
      throw new IOException("not an image: " + png);
    }
    // Both cameras' frames are turned 90 degrees clockwise for an upright display (the back
    // camera's orientation is 90, the front camera's 270 counted the other way), so the cameras get
    // the image turned 90 degrees counter-clockwise.
    int w = image.getWidth();
    int h = image.getHeight();
    byte[] turned = new byte[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int argb = image.getRGB(x, y);
        int alpha = argb >>> 24;
        int lum = (299 * ((argb >> 16) & 0xff) + 587 * ((argb >> 8) & 0xff) + 114 * (argb & 0xff)) / 1000;
        turned[(w - 1 - x) * h + y] = (byte) ((lum * alpha + 255 * (255 - alpha)) / 255);
      }
    }
    width = h;
    height = w;
    luminance = turned;
    if (feeder == null) {
      feeder = new Thread(CameraFeed::feed, "camera feed");
      feeder.setDaemon(true);
      feeder.start();
    }
  }

  private static void feed() {
    while (true) {
      try {
        Thread.sleep(FRAME_MS);
      } catch (InterruptedException e) {
        return;
      }
      byte[] grey;
      int w;
      int h;
      synchronized (CameraFeed.class) {
        grey = luminance;
        w = width;
        h = height;
      }
      Looper looper = ShadowFeedCamera.openLooper();
      if (grey == null || looper == null) {
        continue;
      }
      // a camera calls back on the looper of the thread that opened it
      new Handler(looper).post(() -> ShadowFeedCamera.feed(grey, w, h));
    }
  }
}
