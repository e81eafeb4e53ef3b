package app;

/**
 * Marker for the classes that take part in the engine's callbacks. It has no methods.
 */
public interface EngineCallback {
}
