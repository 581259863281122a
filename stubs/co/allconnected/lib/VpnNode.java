/*
 * Stand-in for the VPN library co.allconnected.lib (the maker's own, not served by any
 * registry): a server of the list, equal to another when host and port are equal.
 */
package co.allconnected.lib;

import android.os.Parcel;
import android.os.Parcelable;

public class VpnNode implements Parcelable {
    final String country;
    final String host;
    final int port;

    public VpnNode(String country, String host, int port) {
        this.country = country;
        this.host = host;
        this.port = port;
    }

    public String getCountry() {
        return country;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VpnNode && host.equals(((VpnNode) o).host) && port == ((VpnNode) o).port;
    }

    @Override
    public int hashCode() {
        return host.hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        return country + " " + host + ":" + port;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(country);
        dest.writeString(host);
        dest.writeInt(port);
    }

    public static final Creator<VpnNode> CREATOR = new Creator<VpnNode>() {
        @Override
        public VpnNode createFromParcel(Parcel in) {
            return new VpnNode(in.readString(), in.readString(), in.readInt());
        }

        @Override
        public VpnNode[] newArray(int size) {
            return new VpnNode[size];
        }
    };
}
