// Stand-in for the scanner vendor's native engine (com.scandit.recognition): the log callback the
// recognition context writes its messages to.
package com.scandit.recognition;

public interface LogCallback {
    void log(String message);
}
