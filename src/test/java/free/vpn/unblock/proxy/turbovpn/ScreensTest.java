/*
 * Exercises the main activity under Robolectric: changing servers from the toolbar's flag, the
 * flag icon, the navigation drawer's items, the connect-on-start setting and the feedback screen.
 * The checks cover status text, the flag drawable, started intents, toasts and preferences.
 * Servers are local ports opened with listen. A non-null accept() on a listening socket shows that
 * the app opened a TCP connection to that port, which ties a session to a node. Each test relies
 * on the shared activity and controller that launch() sets up in AppTest.
 */
package free.vpn.unblock.proxy.turbovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import co.allconnected.lib.VpnNode;

import free.vpn.unblock.proxy.turbovpn.activity.ConversationDetailActivity;
import free.vpn.unblock.proxy.turbovpn.activity.FaqActivity;
import free.vpn.unblock.proxy.turbovpn.activity.ServersActivity;
import free.vpn.unblock.proxy.turbovpn.activity.SettingsActivity;
import free.vpn.unblock.proxy.turbovpn.activity.ShareActivity;
import free.vpn.unblock.proxy.turbovpn.application.AppContext;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The server change and the drawer's screens.
 */
public class ScreensTest extends AppTest {
    /**
     * Runs the toolbar's flag menu item as a tap would; 0 passes no perform flags.
     */
    private void tapFlag() {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menuFlag, 0);
    }

    /**
     * Acts as the servers screen without building it: it answers the flag's request with RESULT_OK
     * and the given node under "vpn_node", then waits for the connection attempt that follows.
     */
    private void pick(VpnNode node) throws InterruptedException {
        tapFlag();
        // This consumes the recorded request. If the tap started nothing, Robolectric returns null
        // and .intent throws.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("vpn_node", node));
        idle(600);
        awaitAttempt();
    }

    @Test
    public void pickedServerReplacesTheSession() throws Exception {
        // Both ports accept connections so that either attempt can succeed. Only 18802's socket is
        // kept, to prove later that the second session went there.
        listen(18801);
        ServerSocket de = listen(18802);
        launch();
        activity.findViewById(R.id.connectImageView).performClick();
        // While the first attempt is running, the flag is refused with a toast and nothing is
        // started.
        tapFlag();
        assertEquals("Please wait until the connection is done", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        awaitAttempt();

        tapFlag();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Builds the real ServersActivity from the same request, so the result handed back at 68
        // is the one that screen produces.
        ServersActivity servers = Robolectric.buildActivity(ServersActivity.class, request).setup().get();
        ListView list = (ListView) servers.findViewById(R.id.serverListView);
        assertEquals(3, list.getAdapter().getCount());
        // Position 1 is the second of the three rows. The test expects it to be the node on port
        // 18802, shown by the flag and the accept below.
        shadowOf(list).performItemClick(1);
        ShadowActivity result = shadowOf(servers);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result.getResultIntent());
        // Right after the result arrives, the status reads "tap to connect". The reconnect is only
        // seen after idling.
        assertEquals("tap to connect", text(R.id.statusTextView));
        idle(600);
        awaitAttempt();
        assertNotNull(de.accept());
        assertEquals("connected", text(R.id.statusTextView));
        assertEquals(R.drawable.flag_de, flag());
    }

    @Test
    public void flagShowsThePickedCountryElseTheDefault() throws Exception {
        launch();
        assertEquals(R.drawable.ic_default_flag, flag());
        // No test here listens on 18803, so the attempt fails and the status shows "retry" while
        // the flag still follows the pick.
        pick(new VpnNode("JP", "127.0.0.1", 18803));
        assertEquals("retry", text(R.id.statusTextView));
        assertEquals(R.drawable.flag_jp, flag());
        // A country code with no matching drawable falls back to the default flag.
        pick(new VpnNode("xx", "127.0.0.1", 18803));
        assertEquals(R.drawable.ic_default_flag, flag());
    }

    private Intent fromDrawer(int item) {
        openDrawer();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // The item's action must not run while the drawer is open. Only after settleDrawer is the
        // intent started. Taking it here leaves nothing queued for the next call.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        settleDrawer();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerItemsRunOnceTheDrawerHasClosed() throws Exception {
        launch();
        String page = "market://details?id=" + activity.getPackageName();
        assertEquals(ConversationDetailActivity.class.getName(), fromDrawer(R.id.textViewFeedback).getComponent().getClassName());
        assertEquals(FaqActivity.class.getName(), fromDrawer(R.id.textViewFaq).getComponent().getClassName());
        assertEquals("https://www.facebook.com/turbovpn", fromDrawer(R.id.textViewLike).getDataString());
        assertEquals(page, fromDrawer(R.id.textViewRating).getDataString());
        assertEquals(SettingsActivity.class.getName(), fromDrawer(R.id.textViewSetting).getComponent().getClassName());
        assertEquals(ShareActivity.class.getName(), fromDrawer(R.id.textViewShare).getComponent().getClassName());
        // The like and rating items also record in preferences that they were used.
        assertTrue(AppContext.getPreferences().getBoolean("like_facebook", false));
        assertTrue(AppContext.getPreferences().getBoolean("rating_client", false));
    }

    @Test
    public void connectOnStartSettingConnectsTheNextLaunch() throws Exception {
        ServerSocket us = listen(18801);
        launch();
        // Without the setting, the status still reads "tap to connect" after 1.1 s of idling.
        idle(1100);
        assertEquals("tap to connect", text(R.id.statusTextView));
        Robolectric.setupActivity(SettingsActivity.class).findViewById(R.id.connectSwitch).performClick();
        // Ends the first activity's lifecycle so that the second launch starts afresh and reads
        // the saved setting.
        controller.pause().stop().destroy();
        launch();
        idle(1500);
        assertNotNull(us.accept());
        assertEquals("connected", text(R.id.statusTextView));
    }

    @Test
    public void feedbackGoesToAMailAppUnlessEmpty() {
        ConversationDetailActivity feedback = Robolectric.setupActivity(ConversationDetailActivity.class);
        // With an empty message, a toast is shown and no mail intent is started.
        feedback.findViewById(R.id.sendButton).performClick();
        assertEquals("Please write a message first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(feedback).getNextStartedActivity());
        ((EditText) feedback.findViewById(R.id.messageEditText)).setText("It works");
        feedback.findViewById(R.id.sendButton).performClick();
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@turbovpn.example", mail.getDataString());
        assertEquals("It works", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
