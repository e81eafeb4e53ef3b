package app;

/**
 * Camera state events: 0 torch (1 on, 0 off), 1 facing index, 2 processing mode, 3 focus distance
 * in thousandths.
 */
public interface CameraStateListener {
    void onStateChanged(int event, int value);
}
