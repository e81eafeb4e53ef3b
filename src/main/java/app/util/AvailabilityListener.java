/*
 * Listener told when torch availability changes, given the facing and availability.
 */
package app.util;

public interface AvailabilityListener<T> {
    void onTorchAvailabilityChanged(T facing, T availability);
}
