// Stand-in for the scanner vendor's native engine (com.scandit.recognition): a recognizer on a
// recognition context, with the settings last applied to it and its session.
package com.scandit.recognition;

public class b_2 {
    /**
     * Rotation types (d_2.q): how far a frame is turned clockwise before decoding. g 0, j 90,
     * h 180, i 270 degrees; l tries 0 then 180, k 90 then 270; f (unknown) tries 0 then 90.
     */
    public static final int f = 0;
    public static final int g = 1;
    public static final int h = 2;
    public static final int i = 3;
    public static final int j = 4;
    public static final int k = 5;
    public static final int l = 6;

    d_2 settings;
    final Session session = new Session();

    public static b_2 e(com.scandit.recognition.i context, d_2 settings) {
        b_2 recognizer = new b_2();
        recognizer.d(settings);
        context.recognizers.add(recognizer);
        return recognizer;
    }

    /** Applies a copy of the settings; later changes to them need another call. */
    public synchronized void d(d_2 settings) {
        this.settings = settings.copy();
    }

    public Session f() {
        return session;
    }

    static int[] turns(int rotationType) {
        if (rotationType == g) return new int[] {0};
        if (rotationType == j) return new int[] {90};
        if (rotationType == h) return new int[] {180};
        if (rotationType == i) return new int[] {270};
        if (rotationType == l) return new int[] {0, 180};
        if (rotationType == k) return new int[] {90, 270};
        return new int[] {0, 90};
    }
}
