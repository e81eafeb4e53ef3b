/*
 * Holds camera status for a frame. Only the focus distance is kept: setFocusDistance stores it,
 * and getFocusDistance returns it, or null until it has been set. FocusState names the focus
 * phases, including an applied focus distance and a camera that lacks support.
 */
package app.camera.frame;

public class CameraStatus {
    Float focusDistance = null;

    public enum FocusState {
        INACTIVE,
        ACTIVE_SCAN,
        FOCUSED_LOCKED,
        NOT_FOCUSED_LOCKED,
        FOCUS_DISTANCE_APPLIED,
        MISSING_CAMERA_SUPPORT
    }

    public CameraStatus() {
    }

    public void setFocusMode(String value) {
    }

    public void setFocusDistance(Float focusDistance) {
        this.focusDistance = focusDistance;
    }

    public Float getFocusDistance() {
        return focusDistance;
    }

    public void setFlashOn(boolean value) {
    }

    public void setTorch(Boolean value) {
    }

    public void setBrightness(Float value) {
    }

    public void setExposure(Float value) {
    }

    public void setFrame(FocusState value) {
    }

    public void setIso(Integer value) {
    }

    public void setZoom(Double value) {
    }

    public void setAperture(Double value) {
    }

    public void setFrameRate(Integer value) {
    }

    public void setTimestamp(Long value) {
    }
}
