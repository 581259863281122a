package free.vpn.unblock.proxy.turbovpn.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.allconnected.lib.VpnManager;

/**
 * The application: holds the app's preferences and starts the VPN library with its context.
 */
public class AppContext extends Application {
    private static AppContext instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        VpnManager.getInstance().init(this);
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }
}
