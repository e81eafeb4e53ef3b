package app.session;

import com.scandit.recognition.a_2;

import java.util.List;

/**
 * Hears of the codes a frame located: returns 0 to go on, 1 to pause the engine, 2 to stop it.
 */
public interface LocationCallback {
    int onLocation(List<a_2> codes);
}
