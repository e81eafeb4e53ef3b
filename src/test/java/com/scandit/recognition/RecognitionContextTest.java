package com.scandit.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.camera.TestImages;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecognitionContextTest {
    private static final int W = 640, H = 480;

    /** An NV21 frame with a QR code and a Code 128 code across the sensor rows. */
    private static byte[] frame() throws Exception {
        byte[] luminance = TestImages.white(W, H);
        TestImages.qr(luminance, W, "QR-TEXT", 160, 240, 150);
        TestImages.code128(luminance, W, "LINE-128", 450, 240, 360, true);
        return TestImages.nv21(luminance);
    }

    private static f_2 nv21Info() {
        f_2 info = new f_2();
        info.i(f_2.b);
        info.m(W);
        info.h(H);
        return info;
    }

    @Test
    public void decodesEveryCodeOfAFrameTurnedAsTheRotationTypeSays() throws Exception {
        i context = i.d(null, "any key", "device");
        d_2 settings = new d_2();
        settings.q(b_2.j);
        b_2 recognizer = b_2.e(context, settings);

        context.g(nv21Info(), frame());

        List<a_2> codes = recognizer.f().getNewlyRecognizedCodes();
        assertEquals(2, codes.size());
        for (a_2 code : codes) {
            boolean qr = code.e().equals("QR-TEXT");
            assertEquals(qr ? "QR-TEXT" : "LINE-128", code.e());
            assertEquals(qr ? a_2.p : a_2.o, code.g());
            // the outline comes back in frame pixels, around the code's place in the frame
            assertEquals(qr ? 160 : 450, code.h(), 40);
            for (PointF point : code.f()) assertTrue(point.y > 60 && point.y < 420);
        }
    }

    @Test
    public void unturnedOnlyTheQrCodeIsFoundAndTheRestrictedAreaCrops() throws Exception {
        i context = i.d(null, "any key", "device");
        d_2 settings = new d_2();
        settings.q(b_2.g);
        b_2 recognizer = b_2.e(context, settings);
        context.g(nv21Info(), frame());
        assertEquals(1, recognizer.f().getNewlyRecognizedCodes().size());
        assertEquals("QR-TEXT", recognizer.f().getNewlyRecognizedCodes().get(0).e());

        settings.q(b_2.k);
        settings.z(new android.graphics.RectF(0.5f, 0, 1, 1));
        recognizer.d(settings);
        context.g(nv21Info(), frame());
        assertEquals(1, recognizer.f().getNewlyRecognizedCodes().size());
        assertEquals("LINE-128", recognizer.f().getNewlyRecognizedCodes().get(0).e());

        settings.getGroup(a_2.o).f(false);
        recognizer.d(settings);
        context.g(nv21Info(), frame());
        assertTrue(recognizer.f().getNewlyRecognizedCodes().isEmpty());
    }

    @Test(expected = e_2.class)
    public void aFrameShorterThanItsDescriptionFails() {
        i context = i.d(null, "any key", "device");
        b_2.e(context, new d_2());
        context.g(nv21Info(), new byte[W * H - 1]);
    }
}
