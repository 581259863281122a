package free.vpn.unblock.proxy.turbovpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import free.vpn.unblock.proxy.turbovpn.activity.VpnMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() throws Exception {
        VpnMainActivity a = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tap to connect", ((TextView) a.findViewById(R.id.statusTextView)).getText().toString());
    }
}
