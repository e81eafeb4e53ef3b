/*
 * Tracks whether the app is in the foreground by counting started activities through the
 * application's lifecycle callbacks, and asks KeyguardManager whether the phone is locked. All
 * state is static and shared, and register must run first: until then appContext is null, no
 * callbacks arrive, and both queries return false.
 */
package com.brivono.fs.trframework;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Follows whether the app has a started activity (foreground) and whether the phone is locked.
 */
final class TRAppLifecycleObserver implements Application.ActivityLifecycleCallbacks
{
    private static Context appContext;
    private static AppState appState = AppState.Unknown;
    /**
     * Started minus stopped activities, never below zero.
     */
    private static int startedActivities;

    /**
     * Registers once on the application; later calls do nothing.
     */
    static synchronized void register(Context context)
    {
        // A null appContext marks "not registered yet"; the lock makes a second concurrent call
        // see it set and skip registering another observer.
        if (appContext == null)
        {
            appContext = context.getApplicationContext();
            ((Application) appContext).registerActivityLifecycleCallbacks(new TRAppLifecycleObserver());
        }
    }

    /**
     * Unknown also gives false, until a first stop empties the count.
     */
    static boolean isInBackground()
    {
        return appState == AppState.Background;
    }

    static boolean isDeviceLocked()
    {
        KeyguardManager keyguard = appContext != null ? (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE) : null;
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        startedActivities++;
        appState = AppState.Foreground;
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        startedActivities--;
        // Clamping covers a stop whose start came before registration, which would otherwise leave
        // the count at -1.
        if (startedActivities <= 0)
        {
            startedActivities = 0;
            appState = AppState.Background;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
