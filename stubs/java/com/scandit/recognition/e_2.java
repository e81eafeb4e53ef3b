// Stand-in for the scanner vendor's native engine (com.scandit.recognition): the error a frame's
// processing raises.
package com.scandit.recognition;

public class e_2 extends RuntimeException {
    public e_2(String message) {
        super(message);
    }
}
