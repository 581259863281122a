/*
 * Wraps one ad loaded by AdNetwork together with the context it was loaded for, and reports open
 * and close to an optional AdManager.AdListener. createDialog takes the ad out of AdManager's list
 * before building the dialog, so find cannot return it again. show builds and shows that dialog,
 * then reports opened; dismissing the dialog reports closed.
 */
package free.vpn.unblock.proxy.turbovpn.ads.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import adnetwork.AdNetwork;

/**
 * One loaded ad of a network. Once shown it leaves the loaded ads.
 */
public class AdInstance {
    private final Context context;
    private final AdNetwork ad;
    private AdManager.AdListener listener;

    AdInstance(Context context, AdNetwork ad) {
        this.context = context;
        this.ad = ad;
    }

    public String getType() {
        return ad.network;
    }

    public void setListener(AdManager.AdListener listener) {
        this.listener = listener;
    }

    public Dialog createDialog(DialogInterface.OnDismissListener onClosed) {
        AdManager.remove(this);
        return ad.createDialog(context, onClosed);
    }

    public void show() {
        createDialog(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onAdClosed(AdInstance.this);
                }
            }
        }).show();
        if (listener != null) {
            listener.onAdOpened(this);
        }
    }
}
