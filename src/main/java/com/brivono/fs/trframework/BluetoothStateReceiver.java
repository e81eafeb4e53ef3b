/*
 * Listens for Bluetooth adapter state broadcasts and passes the new state to one StateListener.
 * The constructor stores the application context and registers this receiver for
 * ACTION_STATE_CHANGED at once, so events can arrive as soon as construction finishes. Each
 * matching broadcast is logged with the old and new states as rendered by stateToString. It is
 * then forwarded through notifyListener, which skips a null listener and logs any exception the
 * listener throws rather than letting it escape.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class BluetoothStateReceiver extends BroadcastReceiver {

    /**
     * Renders a state code with a readable label, e.g. STATE_ON gives its number followed by "
     * (On)". Codes outside the four adapter states, such as -1, give "-1 (Unknown)", and null
     * gives "null".
     */
    static String stateToString(Integer state) {
        if (state != null) {
            String desc;

            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    desc = "Off";
                    break;

                case BluetoothAdapter.STATE_ON:
                    desc = "On";
                    break;

                case BluetoothAdapter.STATE_TURNING_ON:
                    desc = "TurningOn";
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    desc = "TurningOff";
                    break;

                default:
                    desc = "Unknown";
                    break;
            }

            return state + " (" + desc + ")";
        } else {
            return "null";
        }
    }



    interface StateListener {
        void onStateChanged(Integer newState);
    }

    private Context context;
    private StateListener listener;

    BluetoothStateReceiver(Context context) {
        this.context = context.getApplicationContext();
        registerForEvent(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    private void registerForEvent(String action) {
        try {
            context.registerReceiver(this, new IntentFilter(action));
        } catch (Exception err) {
            FrameworkLogger.logErrorThrowable(BluetoothStateReceiver.class, "registerForEvent", err);
        }
    }

    private void notifyListener(Integer newState) {
        try {
            if (listener != null) {
                listener.onStateChanged(newState);
            }

        } catch (Exception err) {
            FrameworkLogger.logErrorThrowable(BluetoothStateReceiver.class, "notifyListener", err);
        }
    }

    @Override
    public void onReceive(Context context, Intent data) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(data.getAction())) {
            // -1 marks a missing extra and is also passed to getIntExtra as its default.
            int oldState = -1;
            if (data.hasExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE)) {
                oldState = data.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
            }

            int newState = -1;
            if (data.hasExtra(BluetoothAdapter.EXTRA_STATE)) {
                newState = data.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            }

            String oldStateStr = stateToString(oldState);
            String newStateStr = stateToString(newState);

            FrameworkController.logFramework(BluetoothStateReceiver.class, "onReceive", "Bluetooth state changed from " + oldStateStr + " to " + newStateStr);
            // A missing or -1 new state reaches the listener as null, while the log line above
            // still shows it as "-1 (Unknown)".
            notifyListener(newState != -1 ? newState : null);
        }
    }

}
