/*
 * Runs on a background thread, asks the VPN library whether it is connected and stores the answer
 * as 1 or 0 through ConnectStateManager.
 */
package free.vpn.unblock.proxy.turbovpn.task;

import android.content.Context;

import co.allconnected.lib.VpnManager;

import free.vpn.unblock.proxy.turbovpn.util.ConnectStateManager;

/**
 * Reads whether the tunnel is up and records it.
 */
public class CheckStatusThread extends Thread {
    private final Context context;

    public CheckStatusThread(Context context) {
        // The tests' wait loop watches for threads whose names start with vpn-.
        super("vpn-check-status");
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        ConnectStateManager.getInstance(context).setState(VpnManager.getInstance().isConnected() ? 1 : 0);
    }
}
