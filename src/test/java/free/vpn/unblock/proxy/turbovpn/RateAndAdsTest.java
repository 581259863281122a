/*
 * Robolectric tests of when the rate card and the ads appear and what the back key does. Counts
 * such as connected_count are written straight into preferences to reach the connect number a rule
 * depends on. Dialogs are read through ShadowDialog's latest one.
 */
package free.vpn.unblock.proxy.turbovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import free.vpn.unblock.proxy.turbovpn.ads.core.AdManager;
import free.vpn.unblock.proxy.turbovpn.application.AppContext;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rate card, the ads and the back key.
 */
public class RateAndAdsTest extends AppTest {
    /**
     * These are the same default preferences the app reads, so writes here steer the screen.
     */
    private final SharedPreferences preferences = AppContext.getPreferences();

    private Fragment card() {
        return activity.getSupportFragmentManager().findFragmentByTag("rate");
    }

    private void click(int button) {
        card().getView().findViewById(button).performClick();
        // idle(0) runs the hide transaction that commitAllowingStateLoss posted.
        idle(0);
    }

    private String adShown() {
        AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // Each ad appears as an alert dialog whose message names its type, which lets adShown tell
        // them apart.
        return shadowOf(ad).getMessage().toString();
    }

    @Test
    public void rateCardShowsUntilRatedOrDismissed() throws Exception {
        listenAll();
        launch();
        tap();
        assertTrue(card().isVisible());
        click(R.id.dismissButton);
        assertTrue(card().isHidden());
        reconnect();
        assertTrue(card().isHidden());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tipMsgTextView).getVisibility());

        // The 20th connect without a rating restarts the count and brings the card back.
        preferences.edit().putLong("connected_count", 19).apply();
        reconnect();
        // Starting from 19, this is the 20th connect, so the count reads 1 afterwards.
        assertEquals(1, preferences.getLong("connected_count", 0));
        assertTrue(card().isVisible());
        click(R.id.rateButton);
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(card().isHidden());
        preferences.edit().putLong("connected_count", 19).apply();
        reconnect();
        // Once the app is rated, the 20th connect leaves the count at 20 and the card hidden.
        assertEquals(20, preferences.getLong("connected_count", 0));
        assertTrue(card().isHidden());
    }

    @Test
    public void adsLoadAfterTheBindAndShowFromTheFourthConnect() throws Exception {
        listen(18801);
        launch();
        // After 1.2 s the bound service's facebook and du loads should be in AdManager.
        idle(1200);
        assertNotNull(AdManager.find("facebook"));
        assertNotNull(AdManager.find("du"));
        // With 3 stored, the tap makes the fourth connect, which is the first to show the
        // interstitial.
        preferences.edit().putLong("connected_count", 3).apply();
        tap();
        idle(1000);
        assertEquals("A interstitial ad", adShown());
        ShadowDialog.getLatestDialog().dismiss();
        // getAd(false) only looks, so a non-null result means another interstitial is already
        // loaded.
        assertNotNull(AdManager.getAd(false));

        // A tap while connected should show the facebook native ad, and closing it should leave
        // both native types loaded again.
        activity.findViewById(R.id.connectImageView).performClick();
        idle(0);
        assertEquals("A facebook ad", adShown());
        ShadowDialog.getLatestDialog().dismiss();
        idle(0);
        assertTrue(AdManager.find("facebook") != null && AdManager.find("du") != null);
    }

    @Test
    public void backWhenConnectedShowsTheAdThenLeaves() throws Exception {
        listen(18801);
        launch();
        tap();
        // After the interstitial closes, a progress dialog shows and the activity finishes between
        // 1.4 s and 1.5 s later.
        activity.onBackPressed();
        assertEquals("A interstitial ad", adShown());
        ShadowDialog.getLatestDialog().dismiss();
        idle(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle(1400);
        assertFalse(activity.isFinishing());
        idle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesTheDrawerElseMovesBackWhileConnectingElseFinishes() throws Exception {
        launch();
        openDrawer();
        activity.onBackPressed();
        settleDrawer();
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.connectImageView).performClick();
        // Back during an attempt moves the task back without finishing; after the attempt ends,
        // back finishes.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        awaitAttempt();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
