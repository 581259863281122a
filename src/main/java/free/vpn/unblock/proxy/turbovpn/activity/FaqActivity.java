/*
 * Shows the activity_faq layout; onCreate inflates it and the screen has no other behavior.
 */
package free.vpn.unblock.proxy.turbovpn.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import free.vpn.unblock.proxy.turbovpn.R;

public class FaqActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
    }
}
