/*
 * Looks up the ad in onCreateDialog, taking the first listed ad whose type is facebook or du. If
 * there is none, the fragment falls back to its default dialog and onStart dismisses it. The ad is
 * taken through createDialog, which removes it from AdManager, so a later fragment gets a
 * different one. onDismiss reports the type whether or not an ad was shown.
 */
package free.vpn.unblock.proxy.turbovpn.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import free.vpn.unblock.proxy.turbovpn.ads.callback.NativeAdListener;
import free.vpn.unblock.proxy.turbovpn.ads.core.AdInstance;
import free.vpn.unblock.proxy.turbovpn.ads.core.AdManager;
import free.vpn.unblock.proxy.turbovpn.service.AppService;

/**
 * Shows a loaded native ad; with none (or no bound service to load them) it closes at once.
 * Closing tells the listener the ad's network.
 */
public class NativeAdFragment extends DialogFragment {
    private AppService appService;
    private NativeAdListener listener;
    private AdInstance ad;

    public void setAppService(AppService appService) {
        this.appService = appService;
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ad = appService == null ? null : AdManager.find("facebook", "du");
        return ad == null ? super.onCreateDialog(savedInstanceState) : ad.createDialog(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (ad == null) {
            // dismissAllowingStateLoss still works after the activity's state has been saved,
            // where a plain dismiss would throw.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onAdClosed(ad == null ? null : ad.getType());
        }
    }
}
