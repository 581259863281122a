package free.vpn.unblock.proxy.turbovpn.ads.callback;

public interface NativeAdListener {
    /**
     * @param type the network of the closed ad ("facebook", "du"), or null when none was shown
     */
    void onAdClosed(String type);
}
