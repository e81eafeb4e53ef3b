// Stand-in for the scanner vendor's native engine (com.scandit.recognition): a recognizer's
// session, holding the codes recognized in the last processed frame.
package com.scandit.recognition;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private final List<a_2> newlyRecognized = new ArrayList<>();

    /** The codes of the last frame, nearest the hot spot first; a copy. */
    public synchronized List<a_2> getNewlyRecognizedCodes() {
        return new ArrayList<>(newlyRecognized);
    }

    synchronized void set(List<a_2> codes) {
        newlyRecognized.clear();
        newlyRecognized.addAll(codes);
    }
}
