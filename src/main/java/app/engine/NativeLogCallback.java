package app.engine;

import android.util.Log;

import com.scandit.recognition.LogCallback;

/**
 * Writes the recognition context's messages to the log.
 */
public enum NativeLogCallback implements LogCallback {
    INSTANCE;

    @Override
    public void log(String message) {
        Log.i("ScanditSDK", message);
    }
}
