/*
 * Stand-in for the VPN library co.allconnected.lib (the maker's own, not served by any
 * registry): the callbacks it reports to. See VpnManager.
 */
package co.allconnected.lib;

import android.content.Intent;

public interface VpnListener {
    void onServerListUpdated();

    void onPrepareRequired(Intent intent);

    void onConnecting(VpnNode node);

    void onConnected(VpnNode node);

    boolean onNodeChanged(VpnNode node);

    void onTrafficUpdated(long txBytes, long rxBytes);

    void onDisconnected(VpnNode node);

    void onError(int error, String message);

    boolean shouldRetry(int error, String message);
}
