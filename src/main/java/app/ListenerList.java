package app;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners held weakly: a listener nobody else keeps is dropped, and iterating skips nothing by
 * itself, so callers check each reference.
 */
public class ListenerList<T> implements Iterable<WeakReference<T>> {
    private final CopyOnWriteArrayList<WeakReference<T>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(T listener) {
        for (WeakReference<T> reference : listeners) {
            if (reference.get() == listener) return;
        }
        listeners.add(new WeakReference<>(listener));
    }

    public void removeListener(T listener) {
        for (WeakReference<T> reference : listeners) {
            if (reference.get() == listener || reference.get() == null) listeners.remove(reference);
        }
    }

    public void clear() {
        listeners.clear();
    }

    public boolean isEmpty() {
        return listeners.isEmpty();
    }

    @Override
    public Iterator<WeakReference<T>> iterator() {
        return listeners.iterator();
    }
}
