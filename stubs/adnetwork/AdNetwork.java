/*
 * Stand-in for the ad networks' SDKs (no ad network is rebuilt): a load is answered, on the
 * main thread, with a plain ad of the named network, and an ad shows as a plain dialog with a
 * close button.
 */
package adnetwork;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class AdNetwork {
    public interface LoadListener {
        void onLoaded(AdNetwork ad);
    }

    public final String network;

    private AdNetwork(String network) {
        this.network = network;
    }

    public static void load(final String network, final LoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLoaded(new AdNetwork(network));
            }
        });
    }

    public Dialog createDialog(Context context, DialogInterface.OnDismissListener onClosed) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Ad")
                .setMessage("A " + network + " ad")
                .setPositiveButton("Close", null)
                .create();
        dialog.setOnDismissListener(onClosed);
        return dialog;
    }
}
