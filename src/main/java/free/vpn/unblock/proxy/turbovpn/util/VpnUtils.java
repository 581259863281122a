/*
 * Static helpers for network checks, store and page intents, and country flags. isNetworkAvailable
 * and isFastNetwork both read the active network from ConnectivityManager. openRatingPage and
 * getFacebookIntent build ACTION_VIEW intents. getFlagDrawable maps a country code to a bundled
 * drawable by its name.
 */
package free.vpn.unblock.proxy.turbovpn.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import free.vpn.unblock.proxy.turbovpn.R;

import java.util.Locale;

public class VpnUtils {
    public static final String STORE_WEB_PAGE = "https://play.google.com/store/apps/details?id=";

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and both callers
        // treat that as offline.
        return manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * Wi-Fi, Ethernet, or a 3G or faster mobile network.
     */
    public static boolean isFastNetwork(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Only mobile networks are judged by subtype; any other connected type returns true here.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return true;
            // Any subtype not listed, for example GPRS, EDGE or an unknown one, returns false.
            default:
                return false;
        }
    }

    public static Intent getFacebookIntent(Context context, String pageId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + pageId));
    }

    /**
     * Opens the app's page in the store app, else on the store's web site.
     */
    public static void openRatingPage(Context context, String packageName) {
        try {
            // If no activity handles the market: URI, startActivity throws
            // ActivityNotFoundException and the https store page is opened instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB_PAGE + packageName)));
        }
    }

    public static Drawable getFlagDrawable(Context context, String country) {
        Resources resources = context.getResources();
        // The drawable is found by name, so a code such as "US" becomes flag_us. getIdentifier
        // returns 0 when no such drawable exists, and the default flag is used instead.
        int id = resources.getIdentifier("flag_" + country.toLowerCase(Locale.US), "drawable", context.getPackageName());
        return resources.getDrawable(id != 0 ? id : R.drawable.ic_default_flag);
    }
}
