/*
 * Stand-in for the VPN library co.allconnected.lib (the maker's own, not served by any
 * registry): its statistics agent, which here only logs.
 */
package co.allconnected.lib.stat;

import android.content.Context;
import android.util.Log;

public class StatAgent {
    private static final String TAG = "StatAgent";

    public static void onStart() {
        Log.i(TAG, "start");
    }

    public static void onEvent(Context context, String event) {
        Log.i(TAG, event);
    }
}
