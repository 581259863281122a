/*
 * Stand-in for the VPN library co.allconnected.lib (the maker's own, not served by any
 * registry): what is known of the connected server.
 */
package co.allconnected.lib.model;

public class ServerInfo {
    public final String country;

    public ServerInfo(String country) {
        this.country = country;
    }
}
