/*
 * Opens the system share chooser with a text built around the store web page for this app's
 * package. It sets no layout and finishes at once.
 */
package free.vpn.unblock.proxy.turbovpn.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import free.vpn.unblock.proxy.turbovpn.R;
import free.vpn.unblock.proxy.turbovpn.util.VpnUtils;

/**
 * Hands a text with the app's store link to the system share sheet.
 */
public class ShareActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, VpnUtils.STORE_WEB_PAGE + getPackageName()));
        startActivity(Intent.createChooser(send, getString(R.string.share)));
        finish();
    }
}
