package free.vpn.unblock.proxy.turbovpn.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import free.vpn.unblock.proxy.turbovpn.ads.core.AdManager;

/**
 * The app's started and bound service: it loads the ads.
 */
public class AppService extends Service {
    private final IBinder binder = new AppServiceBinder();

    public class AppServiceBinder extends Binder {
        public AppService getService() {
            return AppService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Loads every ad for the activity, on which the full-screen ads show.
     */
    public void initAds(Activity activity) {
        loadAd(activity);
        loadFacebookAd(activity);
        loadDuAd(activity);
    }

    public void loadAd(Context context) {
        AdManager.load(context, AdManager.FULL_SCREEN);
    }

    public void loadFacebookAd(Context context) {
        AdManager.load(context, "facebook");
    }

    public void loadDuAd(Context context) {
        AdManager.load(context, "du");
    }
}
