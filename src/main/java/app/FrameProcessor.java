/*
 * Declares one callback method that receives a FrameState to process.
 */
package app;

import app.engine.FrameState;

public interface FrameProcessor {
    void process(FrameState frameState);
}
