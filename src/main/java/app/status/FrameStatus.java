/*
 * Status of a processed frame, reporting only whether it is valid.
 */
package app.status;

public interface FrameStatus {
    boolean isValid();
}
