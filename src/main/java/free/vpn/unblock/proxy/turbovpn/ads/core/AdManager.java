package free.vpn.unblock.proxy.turbovpn.ads.core;

import android.content.Context;

import adnetwork.AdNetwork;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the loaded ads. They show on the screen that loaded them: a load for another screen
 * drops those of the old one.
 */
public class AdManager {
    public static final String FULL_SCREEN = "interstitial";

    public interface AdListener {
        void onAdLoaded(AdInstance adInstance);

        void onAdOpened(AdInstance adInstance);

        void onAdClicked(AdInstance adInstance);

        void onAdClosed(AdInstance adInstance);

        void onAdFailed(AdInstance adInstance);
    }

    private static final List<AdInstance> ads = new ArrayList<>();
    private static Context screen;

    public static void load(final Context context, String type) {
        if (context != screen) {
            ads.clear();
            screen = context;
        }
        AdNetwork.load(type, new AdNetwork.LoadListener() {
            @Override
            public void onLoaded(AdNetwork ad) {
                if (context == screen) {
                    ads.add(new AdInstance(context, ad));
                }
            }
        });
    }

    /**
     * A loaded full-screen ad, or null. With load set, a new one is loaded when none is there.
     */
    public static AdInstance getAd(boolean load) {
        AdInstance ad = find(FULL_SCREEN);
        if (ad == null && load && screen != null) {
            load(screen, FULL_SCREEN);
        }
        return ad;
    }

    public static AdInstance find(String... types) {
        for (AdInstance ad : ads) {
            for (String type : types) {
                if (ad.getType().equals(type)) {
                    return ad;
                }
            }
        }
        return null;
    }

    static void remove(AdInstance ad) {
        ads.remove(ad);
    }
}
