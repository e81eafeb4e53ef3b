/*
 * Runs a listener after a delay on the main thread, with at most one pending timer per id. A
 * shared static map links each id to its live timer. start, cancel and onFire all read or change
 * that map under its lock. A queued runnable acts only while its timer is still the one in the
 * map.
 */
package com.brivono.fs.trframework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * A keyed timer on the main looper. Starting a timer under a key that is still pending replaces
 * the pending one, and find returns a timer only while it is pending. A repeating timer stays
 * pending until it is cancelled.
 */
class ScheduledTimer {

    interface Listener {
        void onTimer(ScheduledTimer t, Object context);
    }

    private static final HashMap<String, ScheduledTimer> pending = new HashMap<String, ScheduledTimer>();

    private final String id;
    private final long delayMs;
    private final boolean repeating;
    private final Object context;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable fire = new Runnable() {
        @Override
        public void run() {
            onFire();
        }
    };

    /**
     * Builds without scheduling; start must follow.
     */
    ScheduledTimer(String id, long delayMs, boolean repeating, Object context, Listener listener) {
        this.id = id;
        this.delayMs = delayMs;
        this.repeating = repeating;
        this.context = context;
        this.listener = listener;
    }

    static ScheduledTimer schedule(String id, long delayMs, Object context, Listener listener) {
        ScheduledTimer timer = new ScheduledTimer(id, delayMs, false, context, listener);
        timer.start();
        return timer;
    }

    static void cancel(String id) {
        ScheduledTimer timer;
        synchronized (pending) {
            timer = pending.remove(id);
        }
        if (timer != null) {
            timer.handler.removeCallbacks(timer.fire);
        }
    }

    static ScheduledTimer find(String id) {
        synchronized (pending) {
            return pending.get(id);
        }
    }

    void start() {
        ScheduledTimer replaced;
        synchronized (pending) {
            replaced = pending.put(id, this);
        }
        if (replaced != null) {
            replaced.handler.removeCallbacks(replaced.fire);
        }
        // A negative delay is clamped to 0, so the timer fires on the next looper pass.
        handler.postDelayed(fire, Math.max(delayMs, 0));
    }

    private void onFire() {
        synchronized (pending) {
            // A timer that was replaced or cancelled after its post was already queued ends here
            // without calling the listener.
            if (pending.get(id) != this) {
                return;
            }
            if (!repeating) {
                pending.remove(id);
            }
        }
        if (repeating) {
            // Reposted before the listener runs, so a cancel made inside onTimer removes this new
            // post, and an exception in the listener does not stop the repeats.
            handler.postDelayed(fire, Math.max(delayMs, 0));
        }
        try {
            listener.onTimer(this, context);
        } catch (Exception ex) {
            FrameworkLogger.logErrorThrowable(ScheduledTimer.class, "onTimer." + id, ex);
        }
    }
}
