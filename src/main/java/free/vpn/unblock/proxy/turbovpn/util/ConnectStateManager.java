/*
 * Writes the connection state as an int under connect_state in the default shared preferences,
 * where other code reads it back.
 */
package free.vpn.unblock.proxy.turbovpn.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the VPN connection state in the preferences: 0 is not connected, 1 connected.
 */
public class ConnectStateManager {
    private final SharedPreferences preferences;

    private ConnectStateManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static ConnectStateManager getInstance(Context context) {
        // Each call builds a new instance over the same preferences, so the object holds no state
        // of its own.
        return new ConnectStateManager(context);
    }

    public void setState(int state) {
        preferences.edit().putInt("connect_state", state).apply();
    }
}
