/*
 * Stand-in for the VPN library co.allconnected.lib (the maker's own, not served by any
 * registry): its VpnService, so that prepare(Context) is Android's consent check.
 */
package co.allconnected.lib.openvpn;

import android.net.VpnService;

public class OpenVpnService extends VpnService {
}
