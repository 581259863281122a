/*
 * Keeps the stored connect_when_vpn_starts flag in step with a switch. onCreate shows the saved
 * value, false when none was saved. Each later change writes the new value to the app preferences.
 */
package free.vpn.unblock.proxy.turbovpn.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;

import free.vpn.unblock.proxy.turbovpn.R;
import free.vpn.unblock.proxy.turbovpn.application.AppContext;

public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        CompoundButton connectSwitch = (CompoundButton) findViewById(R.id.connectSwitch);
        // The checked state is set before the listener is attached, so this first load does not
        // write the value straight back.
        connectSwitch.setChecked(AppContext.getPreferences().getBoolean("connect_when_vpn_starts", false));
        connectSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppContext.getPreferences().edit().putBoolean("connect_when_vpn_starts", isChecked).apply();
    }
}
