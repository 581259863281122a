/*
 * Robolectric tests of the main screen's connect flow, built on AppTest's launch, tap and listen
 * helpers. A server is reachable only if its port was opened with listen, and accept proves the
 * tunnel reached it. The tests check status text, toasts, dialogs and stored preferences.
 */
package free.vpn.unblock.proxy.turbovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.allconnected.lib.VpnNode;

import free.vpn.unblock.proxy.turbovpn.application.AppContext;
import free.vpn.unblock.proxy.turbovpn.service.AppService;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class ConnectTest extends AppTest {
    /**
     * Compared with getCurrentTextColor, which returns an ARGB int.
     */
    private static final int GREEN = 0xFF4CAF50;

    @Test
    public void launchShowsTheMainScreenAndStartsAppService() throws Exception {
        launch();
        // Before any tap the timer is hidden and the toolbar shows the default flag.
        assertEquals("tap to connect", text(R.id.statusTextView));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.connectTimeTextView).getVisibility());
        assertEquals(R.drawable.ic_default_flag, flag());
        assertNotNull(activity.findViewById(R.id.nav_view));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // launch must both start AppService and bind to it, with exactly one binding.
        assertEquals(AppService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals(1, app.getBoundServiceConnections().size());
    }

    @Test
    public void tapConnectsAndTheTimerTicks() throws Exception {
        ServerSocket us = listen(18801);
        launch();
        // performClick is used instead of tap so the in-progress state can be checked before the
        // attempt ends.
        activity.findViewById(R.id.connectImageView).performClick();
        assertEquals("connecting", text(R.id.statusTextView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connectProgressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hareImageView).getVisibility());
        awaitBackground();
        // Under 90 % when the tunnel comes up, the bar fills in 1 s instead of 20 s.
        idle(1300);
        // accept returns only if the tunnel connected to port 18801 within the socket's 5 s
        // timeout; otherwise it throws and the test fails.
        assertNotNull(us.accept());
        assertEquals("connected", text(R.id.statusTextView));
        assertEquals(GREEN, ((TextView) activity.findViewById(R.id.statusTextView)).getCurrentTextColor());
        assertTrue(text(R.id.connectTimeTextView).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("rate").isVisible());
    }

    @Test
    public void noNetworkShowsAToast() throws Exception {
        launch();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        tap();
        assertEquals("no available network", ShadowToast.getTextOfLatestToast());
        assertEquals("tap to connect", text(R.id.statusTextView));
    }

    private ProgressDialog tapWithoutServerList() throws Exception {
        // The property is set before init is run again; AppTest's @After clears it.
        System.setProperty("vpn.servers", "missing.txt");
        vpn.init(RuntimeEnvironment.getApplication());
        launch();
        tap();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void scanningDialogConnectsWhenTheListArrives() throws Exception {
        ServerSocket us = listen(18801);
        ProgressDialog dialog = tapWithoutServerList();
        System.clearProperty("vpn.servers");
        // Clearing the property and asking for a refresh should load the list in the background,
        // close the open dialog and start the attempt without another tap.
        vpn.setNeedRefresh(true);
        awaitBackground();
        assertFalse(dialog.isShowing());
        assertEquals("connecting", text(R.id.statusTextView));
        assertNotNull(us.accept());
    }

    @Test
    public void scanningDialogGivesUpAfter28Seconds() throws Exception {
        ProgressDialog dialog = tapWithoutServerList();
        // Counting the 1.5 s that tap already idled, the messages are checked at 4 s, 8 s and 11
        // s. The dialog still shows at 27 s and is gone at 28 s.
        idle(2500);
        assertEquals("Checking the network…", shadowOf(dialog).getMessage());
        idle(4000);
        assertEquals("Checking security…", shadowOf(dialog).getMessage());
        idle(3000);
        assertEquals("Finding the best server…", shadowOf(dialog).getMessage());
        idle(16000);
        assertTrue(dialog.isShowing());
        idle(1000);
        assertFalse(dialog.isShowing());
        assertEquals("no available network", ShadowToast.getTextOfLatestToast());
        // A second tap waits its own 28 seconds.
        tap();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // tap idled 1.5 s, so 28 s more passes the second deadline.
        idle(28000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void consentScreenDecides() throws Exception {
        listen(18801);
        // VpnService.prepare now returns this intent, so the app has to launch it for a result
        // before it can connect.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        launch();
        tap();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("consent", consent.getAction());
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("authority fail", ShadowToast.getTextOfLatestToast());
        // With the prepare result null again, any later prepare call reports that consent was
        // given.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        awaitAttempt();
        assertEquals("connected", text(R.id.statusTextView));
    }

    @Test
    public void failureRetriesOnTheNextServer() throws Exception {
        launch();
        // Nothing listens, so the first attempt fails.
        tap();
        assertEquals("retry", text(R.id.statusTextView));
        assertEquals("The VPN could not connect, please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connectImageView).getVisibility());
        ServerSocket de = listen(18802);
        // Only port 18802 listens now, so the connect is expected on the next server, de.
        tap();
        assertNotNull(de.accept());
        assertEquals("connected", text(R.id.statusTextView));
    }

    @Test
    public void afterTheLastServerTheFirstIsTriedAndTheListRefreshed() throws Exception {
        launch();
        List<VpnNode> servers = vpn.getServers();
        // With nothing listening, the taps fail on us, de and jp in turn. The list should then be
        // a new object, and the fourth tap should go back to us.
        tap();
        tap();
        tap();
        assertNotSame(servers, vpn.getServers());
        ServerSocket us = listen(18801);
        tap();
        assertNotNull(us.accept());
    }

    @Test
    public void reopenedScreenShowsTheSessionAndItsTimer() throws Exception {
        listen(18801);
        launch();
        tap();
        controller.pause().stop();
        // The stored start time of the session counts, and hours go past 24.
        AppContext.getPreferences().edit().putLong("vpn_start_connect_time", System.currentTimeMillis() - 90000000L).apply();
        launch();
        assertEquals("connected", text(R.id.statusTextView));
        assertEquals(GREEN, ((TextView) activity.findViewById(R.id.statusTextView)).getCurrentTextColor());
        ImageView hare = (ImageView) activity.findViewById(R.id.hareStatusImg);
        assertEquals(R.drawable.ic_hare_connected, shadowOf(hare.getDrawable()).getCreatedFromResId());
        assertEquals(1, AppContext.getPreferences().getInt("connect_state", 0));
        // 90,000,000 ms divided by 3,600,000 ms per hour is 25 hours, so the timer reads 25:00:00
        // instead of wrapping at 24.
        assertEquals("25:00:00", text(R.id.connectTimeTextView));
        vpn.disconnect();
        // After a disconnect made outside the screen, one second is enough for the timer to hide.
        idle(1000);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.connectTimeTextView).getVisibility());
    }
}
