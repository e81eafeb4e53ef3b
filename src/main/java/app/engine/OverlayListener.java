/*
 * Empty listener interface that an Overlay receives and keeps.
 */
package app.engine;

public interface OverlayListener {
}
