/*
 * Receives an engine's frame results, errors, commands, rotation changes and camera errors.
 */
package app.engine;

import com.scandit.recognition.e_2;

public interface EngineListener {
    void onResult(FrameState frameState);

    void onError(e_2 error);

    void onCommand(int command);

    void onRotationChanged();

    void onCameraError();
}
